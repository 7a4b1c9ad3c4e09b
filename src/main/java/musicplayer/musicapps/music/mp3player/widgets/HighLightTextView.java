/*
 * Draws a text view's glyphs through a moving gradient, so that a white band crosses the text once
 * per call. startHighlight runs a ValueAnimator whose fraction becomes sweep, and onDraw turns
 * sweep into a shift of the gradient. When the sweep ends, the end listener removes the shader and
 * asks the caller for the next sweep; stopHighlight and detaching cut a sweep short without that
 * callback. The animator field is also what onDraw checks to decide whether to apply the shader.
 */
package musicplayer.musicapps.music.mp3player.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A text whose light band sweeps once across it towards one side, like "slide to unlock". When a
 * sweep ends by itself, the listener is asked to schedule the next one.
 */
public class HighLightTextView extends AppCompatTextView {
    private static final long SWEEP_DURATION = 1500;

    public enum Side {
        LEFT, RIGHT
    }

    public interface Listener {
        void scheduleSlidePrompt();
    }

    private final Matrix shaderMatrix = new Matrix();
    private ValueAnimator animator;
    private LinearGradient gradient;
    private float sweep;

    public HighLightTextView(Context context) {
        super(context);
    }

    public HighLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HighLightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sweeps the light band towards side once; listener may be null. */
    public void startHighlight(Side side, Listener listener) {
        stopHighlight();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(SWEEP_DURATION);
        animator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            // For LEFT the sweep runs from 1 down to 0, so the band enters on the right and leaves
            // on the left.
            sweep = side == Side.RIGHT ? fraction : 1f - fraction;
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Cancelling an animator also ends it, so this flag keeps a cut-short sweep from
            // clearing state or asking for the next one.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                animator = null;
                getPaint().setShader(null);
                invalidate();
                if (listener != null) {
                    listener.scheduleSlidePrompt();
                }
            }
        });
        animator.start();
    }

    public void stopHighlight() {
        if (animator != null) {
            ValueAnimator running = animator;
            // Cleared before cancel, whose callbacks run during the call, so onDraw no longer sees
            // a sweep in progress.
            animator = null;
            running.cancel();
        }
        getPaint().setShader(null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animator != null && getWidth() > 0) {
            // The gradient runs base colour, white, base colour over 2 × band, centred on 0 before
            // the shift.
            float band = getWidth() / 3f;
            if (gradient == null) {
                int base = getCurrentTextColor();
                gradient = new LinearGradient(-band, 0, band, 0,
                        new int[] {base, Color.WHITE, base}, null, Shader.TileMode.CLAMP);
            }
            // The centre moves from -band to width + band, so the band starts and ends off the
            // text: with width 300, band is 100, and sweep 0.5 shifts by -100 + 0.5 × 500 = 150,
            // the middle.
            shaderMatrix.setTranslate(-band + sweep * (getWidth() + 2 * band), 0);
            gradient.setLocalMatrix(shaderMatrix);
            getPaint().setShader(gradient);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The band width depends on the view's width, so the gradient is rebuilt on the next draw.
        gradient = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        stopHighlight();
        super.onDetachedFromWindow();
    }
}
