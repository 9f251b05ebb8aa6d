/*
 * Wraps a Player in a React Native view that creates, prepares and releases it as the content
 * props change, as the view attaches to or detaches from its window, and as the host activity
 * resumes or pauses. Drawing is handed to an InnerVideoView that sits either inside this layout or
 * on the current window's decor view when fullscreen, and each toggle swaps in a newly built
 * instance. The SurfaceTexture and Surface are kept in fields so that new inner views and new
 * players reuse the same drawing target. The playback position is saved when a player is released
 * and is applied with seekTo when the next one is created.
 */
package ir.renneno.mideo.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.exoplayer.util.Util;

import ir.renneno.mideo.MainActivity;

/**
 * A video player that manages its media player based on the activity lifecycle.
 */
public class VideoView extends FrameLayout
    implements LifecycleEventListener, TextureView.SurfaceTextureListener, Player.Listener {

  private static final String TAG = "VideoView";

  private Player player;
  Uri contentSource;
  /**
   * -1 means no type has been set, and preparePlayer does nothing until both this and
   * contentSource are set; the other values follow getRendererBuilder: 0 DASH, 2 HLS, 3 other.
   */
  int contentType = -1;
  // video view can either be on the main react activity or fullscreen.
  // this is used to differentiate them.
  private boolean fullscreen = false;
  // The inner video view which is used to draw the video.
  private InnerVideoView innerVideoView;
  // These control the state of the player.
  private ReactContext reactContext;
  /**
   * Filled from the player in releasePlayer and applied when the next player is created, so a
   * pause and resume continues from the same point; resetPlayer sets it back to zero.
   */
  private long playerPosition = 0;
  /**
   * True only between creating a player and calling prepare on it.
   */
  private boolean playerNeedsPrepare;
  // Since the player and the video view are the ones that are
  // ephemeral, we need to hold onto their state to restore them
  // to ephemeral objects between transition from/into fullscreen.
  private SurfaceTexture savedSurfaceTexture = null;
  /**
   * Wraps savedSurfaceTexture and is handed to every new player by loadSurface.
   */
  private Surface savedSurface;
  /**
   * Width over height, used until onVideoSizeChanged reports the real ratio; kept here so each new
   * inner view gets the latest value.
   */
  private float aspectRatio = 1.77f;
  /**
   * Orientation requested before fullscreen forced landscape; restored on exit.
   */
  private int originalOrientation;

  /**
   * Shared by every inner view; the current fullscreen flag picks the direction of the switch.
   */
  View.OnClickListener onFullscreenClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (fullscreen) {
        closeWindow();
      } else {
        openWindow();
      }
    }
  };

  public VideoView(Context context) {
    this(context, null);
  }

  public VideoView(ReactContext context) {
    this((Context) context);
  }

  public VideoView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public VideoView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // The inner view is created here, so innerVideoView is non-null for the whole life of this
    // view.
    addActivityVideoView();
  }

  /* View controls and listeners */

  private void openWindow() {
    Log.d(TAG, "openWindow");
    // The old inner view is unhooked and removed before the flag flips and the fullscreen instance
    // is built.
    removeActivityVideoView();
    fullscreen = true;
    addWindowVideoView();
  }

  private void closeWindow() {
    Log.d(TAG, "closeWindow");
    removeWindowVideoView();
    fullscreen = false;
    addActivityVideoView();
  }

  private void addActivityVideoView() {
    innerVideoView = createNewVideoViewInstance();
    innerVideoView.setFullscreen(false);
    addView(innerVideoView);
  }

  private void removeActivityVideoView() {
    removeVideoViewInstance();
    removeView(innerVideoView);
  }

  private void removeVideoViewInstance() {
    // Detaches the outgoing inner view from the player and the click listener before it is
    // removed.
    innerVideoView.setPlayer(null);
    innerVideoView.setOnFullscreenClickListener(null);
  }

  private void addWindowVideoView() {
    // Read before landscape is forced, so removeWindowVideoView can put it back.
    originalOrientation = getActivity().getRequestedOrientation();
    innerVideoView = createNewVideoViewInstance();
    innerVideoView.setFullscreen(true);
    // The fullscreen view goes on the window's decor view above the activity content, while this
    // layout stays in place holding no inner view.
    FrameLayout decor = (FrameLayout) getCurrentWindow().getDecorView();
    decor.addView(innerVideoView);
    setFullscreen(true, true);
    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
  }

  private Activity getActivity() {
    return MainActivity.getCurrentActivity();
  }

  private void removeWindowVideoView() {
    removeVideoViewInstance();
    FrameLayout decor = (FrameLayout) getCurrentWindow().getDecorView();
    decor.removeView(innerVideoView);
    setFullscreen(false, false);
    getActivity().setRequestedOrientation(originalOrientation);
  }

  private void setFullscreen(boolean fullscreen, boolean immersive) {
    Window win = getCurrentWindow();
    View decorView = win.getDecorView();
    if (fullscreen) {
      // Immersive sticky mode hides the status and navigation bars, with the layout flags letting
      // content extend under them.
      if (immersive)
        decorView.setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_IMMERSIVE_STICKY | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN);
      else decorView.setSystemUiVisibility(SYSTEM_UI_FLAG_VISIBLE);

      win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else {
      win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      decorView.setSystemUiVisibility(SYSTEM_UI_FLAG_VISIBLE);
    }

  }

  private Window getCurrentWindow() {
    return MainActivity.getCurrentWindow();
  }

  /* Player update and restore */

  private InnerVideoView createNewVideoViewInstance() {

    InnerVideoView video = new InnerVideoView(getContext());
    video.setOnFullscreenClickListener(onFullscreenClickListener);
    video.setSurfaceTextureListener(this);
    video.setAspectRatio(aspectRatio);
    // The new instance draws onto the texture the player already renders into, so the player needs
    // no new surface.
    if (savedSurfaceTexture != null) {
      video.setSurfaceTexture(savedSurfaceTexture);
    }
    video.setPlayer(player);
    return video;
  }

  private Player.RendererBuilder getRendererBuilder() {
    String userAgent = Util.getUserAgent(getContext(), "ExoPlayerDemo");
    // For example, type "hls" maps to 2 and the HLS builder gets the URI as a string; the
    // extractor builder takes the Uri itself; -1 or any other value throws.
    switch (contentType) {
      case 0: // DASH
        return new DashRendererBuilder(getContext(), userAgent, contentSource.toString());
      case 2: // HLS
        return new HlsRendererBuilder(getContext(), userAgent, contentSource.toString());
      case 3: // other
        return new ExtractorRendererBuilder(getContext(), userAgent, contentSource);
      default:
        throw new IllegalStateException("Unsupported type: " + contentType);
    }
  }

  private void preparePlayer(boolean playWhenReady) {

    // Both props must be set; otherwise this returns without creating anything.
    if (contentSource == null || contentType == -1) {
      return;
    }

    // A new player seeks to the saved position before prepare, and gets the surface now if one
    // exists, or later through setSurface.
    if (player == null) {
      player = new Player(getRendererBuilder());
      player.addListener(this);
      player.seekTo(playerPosition);
      playerNeedsPrepare = true;
      innerVideoView.setPlayer(player);
      if (savedSurface != null) {
        loadSurface();
      }
    }
    // prepare runs once per player; later calls only change playWhenReady.
    if (playerNeedsPrepare) {
      player.prepare();
      playerNeedsPrepare = false;
    }
    player.setPlayWhenReady(playWhenReady);
  }

  private void releasePlayer() {
    if (player != null) {
      Log.d(TAG, "releasePlayer");
      // Saved before release so the next player resumes here.
      playerPosition = player.getCurrentPosition();
      player.release();
      player = null;
    }
    if (innerVideoView != null) {
      innerVideoView.setPlayer(null);
    }
  }

  /* API */

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    onShown();
  }

  @Override
  protected void onDetachedFromWindow() {
    // The player stops drawing to the surface before the saved texture and surface are dropped and
    // the player is released.
    if (player != null) {
      player.blockingClearSurface();
    }
    // With this null, onSurfaceTextureDestroyed returns true and the texture can be freed; the
    // next onSurfaceTextureAvailable stores a fresh one.
    savedSurfaceTexture = null;
    savedSurface = null;
    onHidden();
    super.onDetachedFromWindow();
  }

  // Props

  public void setContentSource(Uri uri) {
    contentSource = uri;
    resetPlayer();
  }

  public void setContentType(int type) {
    contentType = type;
    resetPlayer();
  }

  private void resetPlayer() {
    releasePlayer();
    // New content starts from its beginning, not from the position of the content it replaces.
    playerPosition = 0;
    preparePlayer(true);
  }


  // Lifecycle events

  @Override
  public void onHostResume() {
    onShown();
  }

  private void onShown() {
    // After a release the player is null, so showing builds a new one; otherwise only the
    // backgrounded flag is cleared.
    if (this.player == null) {
      preparePlayer(true);
    } else {
      player.setBackgrounded(false);
    }
  }

  @Override
  public void onHostPause() {
    onHidden();
  }

  @Override
  public void onHostDestroy() {
    onHidden();
  }

  private void onHidden() {
    releasePlayer();
  }

  // Events attach/detach

  public void attachLifecycleHooks(ThemedReactContext reactContext) {
    this.reactContext = reactContext;
    reactContext.addLifecycleEventListener(this);
  }

  public void detachLifecycleHooks() {
    // Requires attachLifecycleHooks to have run first, or reactContext is null.
    this.reactContext.removeLifecycleEventListener(this);
    this.reactContext = null;
  }

  // TextureView surface listener implementation

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
    Log.d(TAG, String.format("onSurfaceTextureAvailable %s %s", st, savedSurfaceTexture));
    // Only the first texture after an attach is stored and wrapped; later inner views are given
    // that saved texture in createNewVideoViewInstance.
    if (savedSurfaceTexture == null) {
      savedSurfaceTexture = st;
      setSurface(new Surface(st));
    }
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
    Log.d(TAG, String.format("onSurfaceTextureDestroyed %s", savedSurfaceTexture));
    // Returning false while a texture is saved keeps TextureView from releasing it, so it survives
    // the inner view being removed in a fullscreen switch.
    return savedSurfaceTexture == null;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture st) {

  }

  private void setSurface(Surface surface) {
    Log.d(TAG, "setSurface");
    this.savedSurface = surface;
    loadSurface();
  }

  private void loadSurface() {
    Log.d(TAG, "loadSurface");
    if (player != null) {
      // With no player yet, the surface waits in savedSurface until preparePlayer calls this
      // again.
      player.setSurface(savedSurface);
    }
  }

  @Override
  public void onStateChanged(boolean playWhenReady, int playbackState) {

  }

  @Override
  public void onError(Exception e) {

  }

  @Override
  public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    // 1f forces float division: 1280 by 720 gives about 1.78, where integer division would give 1.
    aspectRatio = 1f * width / height;
    innerVideoView.setAspectRatio(aspectRatio);
  }
}
