package it.infofactory.checkup.myaudio.music;

/**
 * A genre of the music library, as MediaStore lists it.
 */
public class Genre {

	String genreName;
	private long genreId;

	public void setGenreName(String genreName) {
		this.genreName = genreName;
	}

	public long getGenreId() {
		return genreId;
	}

	public void setGenreId(long genreId) {
		this.genreId = genreId;
	}
}//class
