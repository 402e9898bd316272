/*
 * Lets the user choose one of three damping levels for each axis of the selected mount, and sends
 * the matching command string to it. Update(mount) must run after the constructor has built the
 * shared sliders. Update reads encoder data, checks the version and feature bits, and calls
 * bestFit to place each slider at the level closest to the mount's current gain. Moving a slider
 * marks its axis as changed and enables the button. actionPerformed then sends commands only for
 * the changed axes and clears their flags. All widgets and state are static, so every instance
 * shares them.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class encoderTab extends JPanel
	implements ChangeListener, ActionListener

{
	private static final long			serialVersionUID	= 1L;

	/**
	 * Stays null until Update is called. actionPerformed and bestFit dereference it without a
	 * check.
	 */
	private static mount				SelectedMount		= null;

	/**
	 * Sets the slider range (0 to NUM_SETTINGS-1) and the number of columns in each settings row.
	 */
	private static final int			NUM_SETTINGS		= 3;

	/**
	 * Set by stateChanged, and cleared either when the RA command is sent or by bestFit.
	 */
	private static boolean				updateRA;

	private static boolean				updateDEC;

	private static JSlider				RAbar;

	private static JSlider				DECbar;

	private static JTextArea			Response			= new JTextArea("", 15, 31);

	private static JButton				updateBut			= new JButton("Update Unit");

	/**
	 * Row 0 holds the RA commands and row 1 the DEC commands. The column is the slider value, and
	 * the embedded numbers fall from left to right, so slider 0 is the highest level.
	 */
	private static final String[][]		Mach2_settings		= { { "$RA60#", "$RA40#", "$RA20#" }, { "$DA40#", "$DA20#", "$DA10#" } };

	/**
	 * Same layout as Mach2_settings. Only the DEC row's numbers differ.
	 */
	private static final String[][]		AP1100_settings		= { { "$RA60#", "$RA40#", "$RA20#" }, { "$DA60#", "$DA40#", "$DA20#" } };

	public encoderTab()
	{
		JLabel RAlabel, DEClabel;

		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		this.setAlignmentX(Component.LEFT_ALIGNMENT);
		this.setPreferredSize(new Dimension(440, 480));

		JPanel RApanel = new JPanel();
		RAlabel = new JLabel("RA Damping: ");
		RApanel.add(RAlabel);
		// The range 0..2 matches the column indexes of the settings tables, so getValue can index
		// a row directly.
		RAbar = new JSlider(0, NUM_SETTINGS - 1);
		RAbar.addChangeListener(this);
		RApanel.add(RAbar);

		JPanel DECpanel = new JPanel();
		DEClabel = new JLabel("DEC Damping: ");
		DECpanel.add(DEClabel);
		DECbar = new JSlider(0, NUM_SETTINGS - 1);
		DECbar.addChangeListener(this);
		DECpanel.add(DECbar);

		JPanel updatePanel = new JPanel();
		updateBut.addActionListener(this);
		// Stays disabled until a slider moves, so clicking it with nothing changed is not
		// possible.
		updateBut.setEnabled(false);
		updatePanel.add(updateBut);

		Response.setEditable(false);
		JScrollPane jsp = new JScrollPane(Response);
		jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jsp.setBackground(Response.getBackground());
		jsp.setPreferredSize(new Dimension(380, 250));

		this.add(RApanel);
		this.add(DECpanel);
		this.add(updatePanel);
		this.add(jsp);
	}

	public void actionPerformed(ActionEvent but)
	{
		if (but.getSource() == updateBut)
		{
			int				Rindex = RAbar.getValue();
			int				Dindex = DECbar.getValue();
			String[][]		cmds;

			// Uses the same feature-bit test as bestFit, so the slider positions index the same
			// table they were fitted from.
			if ((SelectedMount.featureMask & 0x60) > 0)
			{
				cmds = Mach2_settings;
			}
			else
			{
				cmds = AP1100_settings;
			}
			if (updateRA)
			{
				// The flag is cleared before sending, so an axis that is not moved again is not
				// resent on the next click.
				updateRA = false;
				SelectedMount.GetResponse(cmds[0][Rindex]);
			}
			if (updateDEC)
			{
				updateDEC = false;
				SelectedMount.GetResponse(cmds[1][Dindex]);
			}
		}
		// Disabled after every click, including one whose source is not updateBut.
		updateBut.setEnabled(false);
	}

	public void stateChanged(ChangeEvent bar)
	{
		updateBut.setEnabled(true);
		if (bar.getSource() == RAbar)
		{
			updateRA = true;
		}
		else
		{
			if (bar.getSource() == DECbar)
			{
				updateDEC = true;
			}
		}
	}

	/**
	 * Keeps the digits before the first '#' and parses them, e.g. "$RA60#" gives "$RA60", then "
	 * 60", then "60", then 60. A string without digits would throw NumberFormatException.
	 */
	private static int extractValue(String cmd)
	{
		String[] cmds = cmd.split("#");
		cmd = cmds[0].replaceAll("[^\\d]", " ");
		cmd = cmd.trim();
		return Integer.parseInt(cmd);
	}

	private static void bestFit()
	{
		// thresholds[axis][i] is the midpoint between the values in columns i and i+1. For Mach2
		// RA that is (60+40)/2=50 and (40+20)/2=30.
		int[][] thresholds = new int[2][NUM_SETTINGS - 1];

		for (int i = 0; i < NUM_SETTINGS - 1; i++)
		{
			if ((SelectedMount.featureMask & 0x60) > 0)
			{
				thresholds[0][i] = (extractValue(Mach2_settings[0][i]) + extractValue(Mach2_settings[0][i + 1])) / 2;
				thresholds[1][i] = (extractValue(Mach2_settings[1][i]) + extractValue(Mach2_settings[1][i + 1])) / 2;
			}
			else
			{
				thresholds[0][i] = (extractValue(AP1100_settings[0][i]) + extractValue(AP1100_settings[0][i + 1])) / 2;
				thresholds[1][i] = (extractValue(AP1100_settings[1][i]) + extractValue(AP1100_settings[1][i + 1])) / 2;
			}
		}

		// Defaults to the last column; the first threshold the gain exceeds wins instead. With RA
		// thresholds 50 and 30, an Rgain of 45 gives slider 1, 55 gives 0, and exactly 30 stays at
		// 2.
		RAbar.setValue(NUM_SETTINGS - 1);
		for (int i = 0; i < NUM_SETTINGS - 1; i++)
		{
			if (SelectedMount.Rgain > thresholds[0][i])
			{
				RAbar.setValue(i);
				break;
			}
		}

		DECbar.setValue(NUM_SETTINGS - 1);
		for (int i = 0; i < NUM_SETTINGS - 1; i++)
		{
			if (SelectedMount.Dgain > thresholds[1][i])
			{
				DECbar.setValue(i);
				break;
			}
		}

		// setValue above fires change events that mark both axes as changed and enable the button,
		// so they are reset here to keep the fitted positions from counting as user edits.
		updateBut.setEnabled(false);
		updateRA = false;
		updateDEC = false;
	}

	public static void Update(final mount Mount)
	{
		SelectedMount = Mount;

		// Disabled first, so they stay disabled on every path that does not reach bestFit,
		// including a null mount.
		RAbar.setEnabled(false);
		DECbar.setEnabled(false);
		if (SelectedMount != null)
		{
			if (SelectedMount.VersionMajor < 1)
			{
				Response.setText("This control unit is too old.\n");
			}
			else
			{
				try
				{
					SelectedMount.UpdateEncoderData();
				}
				catch (Exception e)
				{
					// The sliders stay disabled, since there are no gains to fit them to.
					Response.setText("Unable to communicate with mount.\n");
					return;
				}

				// Requires feature bit 4, and then either bit 0x80 or personality 120, before the
				// sliders are fitted and enabled.
				if ((SelectedMount.featureMask & 4) > 0)
				{
					if ((SelectedMount.featureMask & 0x80) > 0 || SelectedMount.personality == 120)
					{
						Response.setText("CAUTION: If your mount is performing well,\nplease don't mess with this!\n");
						bestFit();
						RAbar.setEnabled(true);
						DECbar.setEnabled(true);
					}
					else
					{
						Response.setText("This mount isn't supported by this function.\n");
					}
				}
				else
				{
					Response.setText("This mount doesn't have encoders.\n");
				}
			}
		}
	}

}
