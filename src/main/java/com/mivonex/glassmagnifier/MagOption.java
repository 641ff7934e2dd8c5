package com.mivonex.glassmagnifier;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The settings kept in save_file.bin. Rotation and zoom start at CameraView's own defaults. The
 * streams are handed over by MagnifierActivity, so they are closed here.
 */
public class MagOption {
	int m_run_count = 0;
	int m_do_not_show_again = 0;
	int m_view_rotate = 90;
	int m_view_zoom = 24;
	int m_view_filter_mode = 0;
	int m_turn_on_flash = 0;

	/**
	 * Writes six ints of four bytes each, and load reads them back in this same order, so a new
	 * field goes at the end of both.
	 */
	public void save(DataOutputStream out) throws IOException {
		out.writeInt(m_run_count);
		out.writeInt(m_do_not_show_again);
		out.writeInt(m_view_rotate);
		out.writeInt(m_view_zoom);
		out.writeInt(m_view_filter_mode);
		out.writeInt(m_turn_on_flash);
		out.close();
	}

	/**
	 * A file holding fewer than six ints makes readInt throw EOFException, and the fields read
	 * before that keep their new values.
	 */
	public void load(DataInputStream in) throws IOException {
		m_run_count = in.readInt();
		m_do_not_show_again = in.readInt();
		m_view_rotate = in.readInt();
		m_view_zoom = in.readInt();
		m_view_filter_mode = in.readInt();
		m_turn_on_flash = in.readInt();
		in.close();
	}
}
