/*
 * Fills a TestMediaStore provider with three genres and four songs before launch, then drives the
 * library pages and the player buttons as a user would. The song with a false flag (Ring, in genre
 * 3) must appear in no list the tests check. MusicService's player and repeat fields and the
 * activity's controller are read by reflection, and ShadowMediaPlayer gives every source a 200000
 * ms duration, which the seek test relies on. Each test taps through click(), which idles the main
 * looper so the effects of a tap are visible before the next check.
 */
package it.infofactory.checkup.myaudio.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import it.infofactory.checkup.myaudio.bluetooth.AppTestBase;
import it.infofactory.checkup.myaudio.bluetooth.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicTest extends AppTestBase {

    private TestMediaStore media;

    @Before
    public void fillTheLibrary() {
        // Registered under the "media" authority so the app's MediaStore queries reach this store.
        media = Robolectric.setupContentProvider(TestMediaStore.class, "media");
        media.addGenre(1, "Rock");
        media.addGenre(2, "Jazz");
        // Genre 3 holds only the flagged-false song, so the genre page is expected to list just
        // Jazz and Rock.
        media.addGenre(3, "Empty");
        media.addSong(1, "Alpha", "Ann", "First", 10, true, 1);
        media.addSong(2, "Beta", "Ann", "First", 10, true, 1);
        media.addSong(3, "Gamma", "Bob", "Second", 20, true, 2);
        media.addSong(4, "Ring", "Phone", "Tones", 30, false, 3);
        // A new process starts with an empty cover cache.
        ReflectionHelpers.setStaticField(CachedMusicUtils.class, "s_instance", null);
        // Every source reports 200000 ms, so the seek test expects progress 50 to land at 100000
        // ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        launch();
    }

    @After
    public void closeTheLibrary() {
        media.shutdown();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String title() {
        return ((TextView) view(R.id.TitleNameTxt)).getText().toString();
    }

    private MediaPlayer player() {
        // Reads MusicService's private player field, so renaming that field breaks these tests.
        return ReflectionHelpers.getField(musicService, "player");
    }

    private Bitmap shown(int buttonId) {
        // The bitmaps are compared by identity with drawable(id), so the button must show the
        // resource's own drawable.
        return ((BitmapDrawable) ((ImageButton) view(buttonId)).getDrawable()).getBitmap();
    }

    private Bitmap drawable(int id) {
        return ((BitmapDrawable) activity.getResources().getDrawable(id)).getBitmap();
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /**
     * Opens the library, selects a tab and returns the view of the first fragment of the given
     * class, which is its grid.
     */
    private GridView openPage(int tabId, Class<? extends Fragment> page) {
        click(R.id.myLibraryBtn);
        click(tabId);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) return (GridView) f.getView();
        }
        throw new AssertionError(page + " not shown");
    }

    private static String label(Object item) {
        if (item instanceof Genre) return ((Genre) item).genreName;
        if (item instanceof Song) return ((Song) item).getTitle();
        // Items other than genres and songs, such as the artist entries, are taken as plain
        // strings; any other type fails the cast.
        return (String) item;
    }

    private static String[] labels(GridView grid) {
        ListAdapter adapter = grid.getAdapter();
        String[] labels = new String[adapter.getCount()];
        for (int i = 0; i < labels.length; i++) labels[i] = label(adapter.getItem(i));
        // Sorting makes the checks independent of the order the adapter returns.
        java.util.Arrays.sort(labels);
        return labels;
    }

    private void pick(GridView grid, String label) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (label.equals(label(grid.getAdapter().getItem(i)))) {
                // Passes no view and uses the position as the item id.
                grid.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    private void playGenre(String genre) {
        pick(openPage(R.id.GenreBtn, GenreFragment.class), genre);
    }

    @Test
    public void libraryTabsAndBack() {
        click(R.id.myLibraryBtn);
        assertEquals(View.VISIBLE, view(R.id.mySongs).getVisibility());
        assertEquals(View.GONE, view(R.id.myControls).getVisibility());
        click(R.id.AlbumBtn);
        // The album tab is page 2 of the pager.
        assertEquals(2, ((ViewPager) view(R.id.myLibraryPager)).getCurrentItem());
        assertEquals(View.VISIBLE, view(R.id.pallinoAlbums).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.pallinoGenre).getVisibility());
        // Back from the library returns to the controls instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.myControls).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void playAGenre() {
        GridView genres = openPage(R.id.GenreBtn, GenreFragment.class);
        assertEquals("[Jazz, Rock]", java.util.Arrays.toString(labels(genres)));
        pick(genres, "Rock");
        assertEquals(View.VISIBLE, view(R.id.myControls).getVisibility());
        assertEquals("Alpha", title());
        assertEquals("Ann", ((TextView) view(R.id.ArtistNameTxt)).getText().toString());
        // Rock holds two songs, Alpha and Beta, and the list starts at the first.
        assertEquals(2, activity.getPlaylistSize());
        assertTrue(player().isPlaying());
        MusicController controller = ReflectionHelpers.getField(activity, "controller");
        assertTrue(controller.isShowing());
    }

    @Test
    public void playAnArtist() {
        GridView artists = openPage(R.id.ArtistBtn, ArtistFragment.class);
        assertEquals("[Ann, Bob]", java.util.Arrays.toString(labels(artists)));
        pick(artists, "Bob");
        assertEquals("Gamma", title());
        assertEquals(1, activity.getPlaylistSize());
        assertTrue(activity.isPlaying());
    }

    @Test
    public void playAnAlbumWithItsCover() throws Exception {
        // A 200 × 200 PNG served as album 10's art; album 20 gets no art stream.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(
                Uri.parse("content://media/external/audio/albumart/10"), new ByteArrayInputStream(png.toByteArray()));
        GridView albums = openPage(R.id.AlbumBtn, AlbumFragment.class);
        assertEquals("[First, Second]", java.util.Arrays.toString(labels(albums)));
        for (int i = 0; i < 2; i++) {
            Song album = (Song) albums.getAdapter().getItem(i);
            View row = albums.getAdapter().getView(i, null, albums);
            Bitmap cover = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.albumArtImg)).getDrawable()).getBitmap();
            if (album.getAlbumId() == 10) {
                // The cover from the stream is scaled to 96 pixels wide, while an album without
                // art shows the headphones drawable at its own size.
                assertEquals(96, cover.getWidth());
            } else {
                assertEquals(drawable(R.drawable.headphones).getWidth(), cover.getWidth());
            }
        }
        CachedMusicUtils cache = CachedMusicUtils.getInstance();
        // The second request for album 10 returns the cached bitmap itself, and album 20 has no
        // cover even though getCoverArtPath still returns a path for it.
        assertSame(cache.getCoverArt(app, 10), cache.getCoverArt(app, 10));
        assertNull(cache.getCoverArt(app, 20));
        assertEquals("/art/20", MusicUtils.getCoverArtPath(app, 20));
        pick(albums, "First");
        assertEquals("Alpha", title());
        assertEquals(2, activity.getPlaylistSize());
    }

    @Test
    public void playASongPlaysTheListFromIt() {
        GridView songs = openPage(R.id.SongsBtn, SongsFragment.class);
        assertEquals("[Alpha, Beta, Gamma]", java.util.Arrays.toString(labels(songs)));
        pick(songs, "Beta");
        assertEquals("Beta", title());
        // Picking Beta plays the full song list of three, starting from Beta.
        assertEquals(3, activity.getPlaylistSize());
        // Gamma's entry can't be opened: nothing plays, and the list still plays Beta again. A
        // player in a wrong state throws, as on a phone.
        shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        ShadowMediaPlayer.addException(DataSource.toDataSource(app,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 3)), new IOException("gone"));
        // Next reaches Gamma, whose source throws, so nothing plays; Prev then goes back to Beta
        // and plays it.
        click(R.id.NextTrack);
        assertFalse(player().isPlaying());
        click(R.id.PrevTrack);
        assertEquals("Beta", title());
        assertTrue(player().isPlaying());
    }

    @Test
    public void playerButtons() {
        playGenre("Rock");
        // Pausing shows the play image and disables Next until playing resumes.
        click(R.id.PlayStop);
        assertFalse(player().isPlaying());
        assertSame(drawable(R.drawable.play_enabled), shown(R.id.PlayStop));
        assertFalse(view(R.id.NextTrack).isEnabled());
        click(R.id.PlayStop);
        assertTrue(player().isPlaying());
        assertSame(drawable(R.drawable.pause), shown(R.id.PlayStop));

        click(R.id.NextTrack);
        assertEquals("Beta", title());
        click(R.id.PrevTrack);
        assertEquals("Alpha", title());

        click(R.id.shuffleBtn);
        assertTrue(musicService.isShuffle());
        assertSame(drawable(R.drawable.shuffle_active), shown(R.id.shuffleBtn));
        click(R.id.repeatBtn);
        assertTrue((Boolean) ReflectionHelpers.getField(musicService, "repeat"));
        assertSame(drawable(R.drawable.repeat_activated), shown(R.id.repeatBtn));
    }

    @Test
    public void endOfTheListCompletesAndPlayRestartsFromTheFirstSong() {
        playGenre("Rock");
        click(R.id.NextTrack);
        // The second Next from Alpha runs past Beta, the last song, which completes the list and
        // resets the position bar to 0.
        click(R.id.NextTrack);
        assertFalse(player().isPlaying());
        assertFalse(view(R.id.NextTrack).isEnabled());
        assertEquals(0, ((SeekBar) view(R.id.seekBarTrackPosition)).getProgress());
        // Play after completion starts again from the first song.
        click(R.id.PlayStop);
        assertEquals("Alpha", title());
        assertTrue(player().isPlaying());
    }

    @Test
    public void trackPositionFollowsAndSeeks() {
        playGenre("Rock");
        SeekBar position = view(R.id.seekBarTrackPosition);
        // Three seconds of looper time let the position bar be updated at least once.
        advance(3000);
        assertTrue(position.getProgress() > 0);
        position.setProgress(50);
        fragment().onStopTrackingTouch(position);
        idle();
        assertEquals(100000, player().getCurrentPosition());
    }

    @Test
    public void audioFocus() {
        playGenre("Rock");
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE));
        // The listener of the latest focus request is driven directly to simulate other apps
        // taking focus.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A duckable loss lowers the volume to 0.2 and a gain restores 1.
        assertEquals(0.2f, shadowOf(player()).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player().isPlaying());
        assertSame(drawable(R.drawable.play_enabled), shown(R.id.PlayStop));
        // A full loss also stops the fragment's playing state, so a gain does not resume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player().isPlaying());
    }

    @Test
    public void wrapRepeatAndShuffleRules() {
        playGenre("Rock");
        // Back from the first song wraps to the last, but plays it only with repeat.
        activity.playPrev();
        assertEquals("Alpha", title());
        // playPrev moved to Beta without playing it, so restart() plays Beta; restart(0) then goes
        // back to Alpha.
        activity.restart();
        assertEquals("Beta", title());
        activity.restart(0);
        activity.setRepeat(true);
        activity.playPrev();
        assertEquals("Beta", title());
        // With repeat on, Next from the last song wraps to Alpha and plays it.
        activity.playNext();
        idle();
        assertEquals("Alpha", title());
        assertTrue(player().isPlaying());

        activity.setShuffle(true);
        // With shuffle on, each of the 20 Next calls must give a title different from the one
        // before.
        for (int i = 0; i < 20; i++) {
            String last = title();
            activity.playNext();
            assertNotEquals(last, title());
        }
    }
}
