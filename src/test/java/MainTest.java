import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest
{
	private static final int R = 0xffc82828, B = 0xff1e3296, T = 0;

	// 4x2: left half red, right half blue, top-right pixel transparent
	private static final int RED_BLUE[] = { R, R, B, T, R, R, B, B };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 30000)
	public void stretchAsksAgainForMalformedSizeAndWritesClosestColours() throws Exception
	{
		// "abc" must be refused and asked for again, and then "4x2" is accepted; the transparent
		// pixel comes out as a space.
		assertEquals("eeb \neebb", convert(picture(4, 2, RED_BLUE), "Stretch", "abc", "4x2"));
	}

	@Test(timeout = 60000)
	public void fitKeepsProportionsCentredAndUpright() throws Exception
	{
		// A 4x2 picture fitted into 4x4 keeps its proportions, leaving a blank row above and
		// below.
		assertEquals("    \neeb \neebb\n    ", convert(picture(4, 2, RED_BLUE), "Fit", "4x4"));
		int W = 0xffffffff, K = 0xff000000;
		assertEquals(" 00 \n 00 \n ff \n ff ", convert(picture(2, 4, W, W, W, W, K, K, K, K), "Fit", "4x4"));
	}

	@Test(timeout = 30000)
	public void cancelAtSizePromptWritesNothing() throws Exception
	{
		File output = new File(folder.getRoot(), "out.txt");
		Thread main = start(write(picture(1, 1, R)), output);
		answer(null, "Cancel");
		main.join();
		assertFalse(output.exists());
	}

	@Test(timeout = 30000)
	public void pictureThatCannotBeReadShowsErrorDialog() throws Exception
	{
		File input = folder.newFile(".png");
		Files.write(input.toPath(), "not a picture".getBytes("UTF-8"));
		File output = new File(folder.getRoot(), "out.txt");
		Thread main = start(input, output);
		answer("4x2", "OK");
		answer(null, "Stretch");
		assertEquals("The file is not an image that can be read!", answer(null, "OK"));
		main.join();
		assertFalse(output.exists());
	}

	private String convert(BufferedImage image, String mode, String... sizes) throws Exception
	{
		File output = new File(folder.getRoot(), "out.txt");
		Thread main = start(write(image), output);
		for( String size : sizes )
		{
			answer(size, "OK");
		}
		answer(null, mode);
		assertEquals("Image converted!", answer(null, "OK"));
		main.join();
		return new String(Files.readAllBytes(output.toPath()), "UTF-8");
	}

	private static BufferedImage picture(int width, int height, int... pixels)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		// Pixels are given row by row with a scan width of width, so the array needs width*height
		// entries.
		image.setRGB(0, 0, width, height, pixels, 0, width);
		return image;
	}

	private File write(BufferedImage image) throws Exception
	{
		File file = new File(folder.getRoot(), "in.png");
		ImageIO.write(image, "png", file);
		return file;
	}

	// Runs the program on a worker thread and chooses the picture and the output file
	private static Thread start(File input, File output) throws Exception
	{
		Thread main = new Thread(() ->
		{
			try
			{
				Main.main(new String[0]);
			}
			catch( Throwable e )
			{
				// Wraps any failure, checked or not, so it ends the worker thread instead of being
				// silently swallowed.
				throw new RuntimeException(e);
			}
		});
		main.start();
		// The picture chooser is answered first, then the output chooser, so the next dialog seen
		// is the size prompt.
		answer(input.getPath(), null);
		answer(output.getPath(), null);
		return main;
	}

	// Waits for the next dialog and answers it as a user would: a file chooser gets the file text,
	// an option pane gets text typed into its field, if any, and its button pressed; returns its message
	private static Object answer(String text, String button) throws Exception
	{
		Window dialog = null;
		// Polls every 50 ms until some window is showing and takes the last one found; if no
		// dialog ever appears, only the test timeout ends the wait.
		while( dialog == null )
		{
			Thread.sleep(50);
			for( Window w : Window.getWindows() )
			{
				if( w.isShowing() )
				{
					dialog = w;
				}
			}
		}
		Window shown = dialog;
		Object message[] = new Object[1];
		// Swing components must be read and clicked on the event dispatch thread, and waiting here
		// ensures the click has happened before the next dialog is looked for.
		SwingUtilities.invokeAndWait(() ->
		{
			JFileChooser fc = (JFileChooser) find(shown, c -> c instanceof JFileChooser);
			if( fc != null )
			{
				fc.setSelectedFile(new File(text));
				fc.approveSelection();
				return;
			}
			JOptionPane pane = (JOptionPane) find(shown, c -> c instanceof JOptionPane);
			// The message is taken before the button click, which closes the dialog.
			message[0] = pane.getMessage();
			if( text != null )
			{
				((JTextField) find(pane, c -> c instanceof JTextField)).setText(text);
			}
			((JButton) find(pane, c -> c instanceof JButton && button.equals(((JButton) c).getText()))).doClick();
		});
		return message[0];
	}

	private static Component find(Container parent, Predicate<Component> match)
	{
		for( Component c : parent.getComponents() )
		{
			// Searches depth first and returns the first match in component order.
			Component found = match.test(c) ? c : c instanceof Container ? find((Container) c, match) : null;
			if( found != null )
			{
				return found;
			}
		}
		return null;
	}
}
