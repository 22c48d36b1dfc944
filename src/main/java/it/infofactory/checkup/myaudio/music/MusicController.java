package it.infofactory.checkup.myaudio.music;

import android.content.Context;
import android.widget.MediaController;

/**
 * Class to override the MediaController methods
 * 
 *
 */
public class MusicController extends MediaController {

	public MusicController(Context c) {
		super(c);
	}//constructor

	/**
	 * Left empty so the controls stay on screen when asked to hide.
	 */
	@Override
	public void hide() {
		//prevent controls from being hidden
	}
	
}
