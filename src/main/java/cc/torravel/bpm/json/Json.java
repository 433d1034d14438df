package cc.torravel.bpm.json;

import com.google.gson.Gson;

public class Json {
	/**
	 * The market's answer code: 404 when it has no such plug-in.
	 */
	public int code;

	@Override
	public String toString() {
		// Gson writes the runtime class, so subclass fields appear too.
		return new Gson().toJson(this);
	}
}
