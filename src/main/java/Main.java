import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Main
{
	/**
	 * The index of each colour is the hex digit written for it, so reordering these changes the
	 * output format. There must be at most 16 entries to match HEX_DIGITS.
	 */
	private static final Color COLORS[] = new Color[] {
		new Color(0xf0f0f0),
		new Color(0xeb8844),
		new Color(0xc354cd),
		new Color(0x6689d3),
		new Color(0xdede6c),
		new Color(0x41cd34),
		new Color(0xd88198),
		new Color(0x434343),
		new Color(0x999999),
		new Color(0x287697),
		new Color(0x7b2fbe),
		new Color(0x253192),
		new Color(0x51301a),
		new Color(0x3b511a),
		new Color(0xb3312c),
		new Color(0x000000)
	};

	private static final String HEX_DIGITS = "0123456789abcdef";

	private static final boolean STDOUT = false;

	public static void main(String[] args) throws Throwable
	{
		try
		{
			realMain(args);
		}
		catch( Throwable e)
		{
			e.printStackTrace();

			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));

			JOptionPane.showMessageDialog(
				null,
				sw.toString(),
				"Image Converter",
				JOptionPane.ERROR_MESSAGE
			);
		}
	}

	public static void realMain(String[] args) throws Throwable
	{
		JFileChooser fc = new JFileChooser();

		fc.setFileFilter(new FileNameExtensionFilter(
			"Image",
			"png",
			"jpg",
			"jpeg",
			"gif",
			"bmp",
			"wbmp"
		));

		int ret = fc.showOpenDialog(null);

		if( ret != JFileChooser.APPROVE_OPTION )
		{
			return;
		}

		File input = fc.getSelectedFile();

		if( input == null || !input.exists() )
		{
			return;
		}

		fc = new JFileChooser();

		fc.setFileFilter(new FileFilter()
		{
			@Override
			public String getDescription()
			{
				return "Paintutils Image";
			}

			@Override
			public boolean accept(File f)
			{
				return true;
			}
		});

		ret = fc.showSaveDialog(null);

		if( ret != JFileChooser.APPROVE_OPTION )
		{
			return;
		}

		File output = fc.getSelectedFile();

		if( output == null )
		{
			return;
		}

		int size[] = new int[2];

		for( ;; )
		{
			Object sizeInput = JOptionPane.showInputDialog(
				null,
				"Enter the final image size (WxH) - use peripheral.call(\"monitorSide\",\"getSize\")",
				"Image Converter",
				JOptionPane.INFORMATION_MESSAGE,
				null,
				null,
				null
			);

			if( sizeInput == null )
			{
				return;
			}

			// Only a lowercase x separates the values. Invalid or non-positive sizes re-prompt,
			// and Cancel aborts.
			String split[] = sizeInput.toString().split("x");

			if( split.length != 2 )
			{
				continue;
			}

			try
			{
				size[0] = Integer.parseInt(split[0]);
				size[1] = Integer.parseInt(split[1]);
			}
			catch( NumberFormatException e )
			{
				continue;
			}

			if( size[0] <= 0 || size[1] <= 0 )
			{
				continue;
			}

			break;
		}

		int resp = JOptionPane.showOptionDialog(
			null,
			"Stretch or fit the image?",
			"Image Converter",
			JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.QUESTION_MESSAGE,
			null,
			new String[] { "Stretch", "Fit" },
			"Stretch"
		);

		// Closing the dialog gives -1, which aborts.
		if( resp < 0 || resp > 1 )
		{
			return;
		}

		boolean stretch = resp == 0;

		BufferedImage image;

		try
		{
			image = ImageIO.read(input);
		}
		catch( IndexOutOfBoundsException e )
		{
			// Only this exact reader message gets the palette dialog; any other
			// IndexOutOfBoundsException is rethrown.
			if( (
				"off < 0 || len < 0 || off + len > b.length!"
			).equals(
				e.getMessage()
			) )
			{
				JOptionPane.showMessageDialog(
					null,
					"Don't use images already with the 16-color palette!",
					"Image Converter",
					JOptionPane.ERROR_MESSAGE
				);

				return;
			}

			throw e;
		}

		if( image == null )
		{
			JOptionPane.showMessageDialog(
				null,
				"The file is not an image that can be read!",
				"Image Converter",
				JOptionPane.ERROR_MESSAGE
			);

			return;
		}

		// A new ARGB image starts fully transparent, so letterbox margins become spaces.
		BufferedImage newImg = new BufferedImage(
			size[0],
			size[1],
			BufferedImage.TYPE_INT_ARGB
		);

		Graphics2D g = (Graphics2D) newImg.getGraphics();

		if( stretch )
		{
			g.drawImage(
				image,
				0, 0,
				size[0], size[1],
				0, 0,
				image.getWidth(), image.getHeight(),
				null
			);
		}
		else
		{
			// This cross-multiplies to compare aspect ratios without division. If the source is
			// relatively taller, it is fitted to full height and centred horizontally.
			if( image.getHeight() * size[0] > image.getWidth() * size[1] )
			{
				g.drawImage(
					image,
					(size[0] - image.getWidth() * size[1] / image.getHeight()) / 2, 0,
					(size[0] + image.getWidth() * size[1] / image.getHeight()) / 2, size[1],
					0, 0,
					image.getWidth(), image.getHeight(),
					null
				);
			}
			else
			{
				// For a 100x50 source into 20x20, the scaled height is 50*20/100 = 10, so it is
				// drawn from y 5 to 15.
				g.drawImage(
					image,
					0, (size[1] - image.getHeight() * size[0] / image.getWidth()) / 2,
					size[0], (size[1] + image.getHeight() * size[0] / image.getWidth()) / 2,
					0, 0,
					image.getWidth(), image.getHeight(),
					null
				);
			}
		}

		g.dispose();

		PrintWriter pw = !STDOUT ? new PrintWriter(output) : new PrintWriter(System.out);

		for( int y = 0; y < newImg.getHeight(); ++ y )
		{
			for( int x = 0; x < newImg.getWidth(); ++ x )
			{
				Color color = makeColor(newImg.getRGB(x, y));

				if( color.getAlpha() == 0 )
				{
					pw.print(" ");
				}
				else
				{
					pw.print(HEX_DIGITS.charAt(
						findClosestColor(
							color,
							COLORS
						)
					));
				}
			}

			// Newlines go only between rows, so there is no trailing newline.
			if( y != newImg.getHeight() - 1 )
			{
				pw.println();
			}

			pw.flush();
		}

		// When writing to System.out, the stream is left open.
		if( !STDOUT )
		{
			pw.close();

			JOptionPane.showMessageDialog(
				null,
				"Image converted!",
				"Image Converter",
				JOptionPane.INFORMATION_MESSAGE
			);
		}
	}

	// Weighted RGB distance, with red and blue weights depending on the mean red value
	private static float colorDistance(Color c1, Color c2)
	{
		// Integer division happens before the float conversion. For reds 255 and 0, rmean is 127,
		// giving weightR about 2.496 and weightB 2.5.
		float rmean = (c1.getRed() + c2.getRed()) / 2;

		float r = c1.getRed() - c2.getRed();
		float g = c1.getGreen() - c2.getGreen();
		float b = c1.getBlue() - c2.getBlue();

		float weightR = 2 + rmean / 256;
		float weightG = 4.0f;
		float weightB = 2 + (255 - rmean) / 256;

		return (float) Math.sqrt(weightR * r * r + weightG * g * g + weightB * b * b);
	}

	/**
	 * colors must be non-empty. The strict comparison means ties go to the lower index.
	 */
	private static int findClosestColor(Color color, Color[] colors)
	{
		int closestId = 0;

		float closestDistance = colorDistance(color, colors[0]);

		for( int i = 1; i < colors.length; ++ i )
		{
			final float dist = colorDistance(color, colors[i]);

			if( dist < closestDistance )
			{
				closestId = i;
				closestDistance = dist;
			}
		}

		return closestId;
	}

	/**
	 * The shift is arithmetic, so alpha 128..255 comes out negative and is clamped to 255. For
	 * example, 0x80000000 >> 24 is -128. Only alpha 0 matters downstream, and that stays 0.
	 */
	private static Color makeColor(int argb) {
		int a = (argb & 0xFF000000) >> 24;
		return new Color(
			(argb & 0x00FF0000) >> 16,
			(argb & 0x0000FF00) >> 8,
			argb & 0x000000FF,
			a >= 0 && a <= 255 ? a: 255
		);
	}
}
