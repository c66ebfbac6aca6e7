/*
 * Stand-in for the particle-effect library that the reward dialog uses (package c.d.a, names as
 * the callers use them), which can't be had here: a one-shot burst of copies of a drawable that
 * fly out from the middle of a view, fade and are removed.
 */
package c.d.a;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import java.util.Random;

public class d_2 {

    private final Activity activity;
    private final int maxParticles;
    private final int drawableRes;
    private final long timeToLive;
    private float minSpeed = 0.1f;
    private float maxSpeed = 0.3f;
    private final Random random = new Random();

    public d_2(Activity activity, int maxParticles, int drawableRes, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawableRes = drawableRes;
        this.timeToLive = timeToLive;
    }

    /** The speed range, in pixels per millisecond. */
    public void a(float minSpeed, float maxSpeed) {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
    }

    /** Emits up to count particles at once from the middle of the view. */
    public void a(View emitter, int count) {
        ViewGroup root = (ViewGroup) emitter.getRootView();
        if (root == null) {
            return;
        }
        int[] rootPos = new int[2];
        int[] viewPos = new int[2];
        root.getLocationInWindow(rootPos);
        emitter.getLocationInWindow(viewPos);
        float x = viewPos[0] - rootPos[0] + emitter.getWidth() / 2f;
        float y = viewPos[1] - rootPos[1] + emitter.getHeight() / 2f;
        for (int i = 0; i < Math.min(count, maxParticles); i++) {
            ImageView particle = new ImageView(activity);
            particle.setImageResource(drawableRes);
            root.addView(particle, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            particle.setX(x);
            particle.setY(y);
            double angle = random.nextDouble() * 2 * Math.PI;
            float distance = (minSpeed + random.nextFloat() * (maxSpeed - minSpeed)) * timeToLive;
            particle.animate()
                    .translationXBy((float) Math.cos(angle) * distance)
                    .translationYBy((float) Math.sin(angle) * distance)
                    .alpha(0f)
                    .setDuration(timeToLive)
                    .withEndAction(() -> root.removeView(particle))
                    .start();
        }
    }
}
