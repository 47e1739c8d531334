/*
 * Toast-like text view whose text size follows the screen width, and which fades in, stays, fades
 * out and then hides itself each time startAnimation runs.
 */
package ch.melvelia.document_scanner.ui.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;

import ch.melvelia.document_scanner.R;
import ch.melvelia.document_scanner.ui.fontedViews.FontedTextView;

public class MessageView extends FontedTextView
{
    private AnimationSet animation;

    public MessageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }


    private void init(Context context)
    {
        this.setBackgroundResource(R.drawable.toast_bg);
        float scale = context.getResources().getDisplayMetrics().density;


        // The division is integer first: a 1080 px wide screen at density 3 gives 1080 / 26 = 41,
        // then 41 / 3 ≈ 13.7, which setTextSize reads as sp.
        float dpTextSize = context.getResources().getDisplayMetrics().widthPixels / 26 / scale;
        this.setTextSize(dpTextSize);

        Animation fadeinAnimation = new AlphaAnimation(0, 1);
        fadeinAnimation.setInterpolator(new DecelerateInterpolator());
        fadeinAnimation.setDuration(500);

        Animation fadeoutAnimation = new AlphaAnimation(1, 0);
        fadeoutAnimation.setInterpolator(new DecelerateInterpolator());
        // Fade-out starts 3500 ms in and lasts 500 ms, so each message is gone after 4000 ms.
        fadeoutAnimation.setStartOffset(3500);
        fadeoutAnimation.setDuration(500);

        // false lets each fade keep its own interpolator.
        this.animation = new AnimationSet(false);
        this.animation.addAnimation(fadeinAnimation);
        this.animation.addAnimation(fadeoutAnimation);
    }

    public void startAnimation()
    {

        // Going invisible at the end keeps the view hidden, since once the animation stops the
        // view would otherwise be drawn at full opacity again.
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation anm)
            {

            }

            @Override
            public void onAnimationRepeat(Animation anm)
            {

            }

            @Override
            public void onAnimationEnd(Animation anm)
            {
                MessageView.this.setVisibility(View.INVISIBLE);
            }
        });

        this.setVisibility(View.VISIBLE);
        this.setAnimation(this.animation);
        this.getAnimation().startNow();
    }
}
