/*
 * Holds one track's MediaStore id, title and artist, plus an album id; the three-argument
 * constructor leaves that id at -1, and the four-argument one chains to it and then sets it.
 */
package it.infofactory.checkup.myaudio.music;

/**
 * One track of the music library; albumId -1 marks no album.
 */
public class Song {

	private long id;
	private String title;
	private String artist;
	private int albumId = -1;

	public Song(long songID, String songTitle, String songArtist) {
		id = songID;
		title = songTitle;
		artist = songArtist;
	}//constructor

	public Song(long songID, String songTitle, String songArtist, int songAlbumId) {
		this(songID, songTitle, songArtist);
		albumId = songAlbumId;
	}//constructor

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public int getAlbumId() {
		return albumId;
	}
}//class
