// Renderer of the cloud recognition view. The drawing itself (camera background, video and player
// icons on the target) is the host's part: here each frame is only cleared, while the tracked
// target is followed to pause or resume the cloud finder and to hit-test taps.
package com.elnero.mvp.ui.ar;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.elnero.mvp.utils.ar.Texture;
import com.elnero.mvp.utils.video.VideoPlayerHelper;
import com.elnero.mvp.vuforia.FinderControl;
import com.elnero.mvp.vuforia.VuforiaSession;
import com.vuforia.Renderer;
import com.vuforia.State;
import com.vuforia.TrackableResult;

import java.util.List;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL thread runs the surface and frame callbacks, while setActive, setVideoPlayerHelper and
 * the tap check may be called from other threads, so the fields they share are volatile.
 */
public class CloudTackerRenderer implements GLSurfaceView.Renderer {
    private final VuforiaSession session;
    private final FinderControl finderControl;
    // For the host's drawing.
    private final Vector<Texture> textures;
    private volatile VideoPlayerHelper videoPlayerHelper;
    private volatile boolean active;
    // Where the last frame's tracked target lies, as fractions of the view; null when none.
    private volatile float[] targetBounds;

    public CloudTackerRenderer(Activity activity, VuforiaSession session, Vector<Texture> textures,
                               FinderControl finderControl) {
        this.session = session;
        this.textures = textures;
        this.finderControl = finderControl;
    }

    public void setVideoPlayerHelper(VideoPlayerHelper videoPlayerHelper) {
        this.videoPlayerHelper = videoPlayerHelper;
    }

    // While inactive no frame is read and no target is known.
    public void setActive(boolean active) {
        this.active = active;
        // onDrawFrame returns early while inactive and never clears the bounds itself, so they are
        // cleared here; otherwise a tap could hit a target seen before the pause.
        if (!active) {
            targetBounds = null;
        }
    }

    // The camera view fills the surface, so there is nothing to recompute.
    public void updateRenderingPrimitives() {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        session.onSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        session.onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Returning before Renderer.begin means no tracking state is read and the finder is
        // neither stopped nor restarted while inactive.
        if (!active) {
            return;
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        Renderer renderer = Renderer.getInstance();
        // begin and end are paired, and nothing between them returns early.
        State state = renderer.begin();
        List<TrackableResult> results = state.getTrackableResults();
        // A tracked target pauses the cloud finder; with none it searches again.
        if (results.isEmpty()) {
            targetBounds = null;
            if (finderControl != null) {
                // Called on every frame without a target, not only when tracking is lost; likewise
                // the stop call runs on every tracked frame.
                finderControl.startStoppedFinder();
            }
        } else {
            // Only the first result is used, so with several targets in view the first one alone
            // decides hits and finder state.
            targetBounds = results.get(0).getViewBounds();
            if (finderControl != null) {
                finderControl.stopStartedFinder();
            }
        }
        renderer.end();
    }

    // True when the last frame tracked a target and (x, y) lies on it in a view of this size.
    public boolean isTapOnScreenInsideTarget(int width, int height, float x, float y) {
        // Read once into a local, so a concurrent setActive(false) or empty frame cannot null the
        // field between the checks.
        float[] b = targetBounds;
        // Bounds are [left, top, right, bottom]: for {0.25, 0.25, 0.75, 0.75} in a 100×100 view, x
        // and y from 25 to 75 inclusive count as inside.
        return b != null && x >= b[0] * width && x <= b[2] * width
                && y >= b[1] * height && y <= b[3] * height;
    }
}
