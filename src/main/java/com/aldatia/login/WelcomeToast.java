/*
 * Shows a rounded, translucent welcome bubble with the given name at the top center of the screen.
 * The bubble is added straight to the WindowManager, so it can float over any content. show() only
 * builds the view and window parameters; display() adds it and runs a drop, hold and rise
 * animation whose end listener removes it again. The static instance is replaced on every show()
 * call.
 */
package com.aldatia.login;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldatia.common.AndroidUtils;

public class WelcomeToast {

    /**
     * Screen density used to turn dp sizes into pixels.
     */
    private float density;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    /**
     * rootView is set to null once removed, which makes dismiss safe to call twice and makes
     * isShowing return false afterwards.
     */
    private RelativeLayout rootView,bubbleView;
    private AnimatorSet animatorSet=null;
    /**
     * Overwritten by each show() call; a toast that was already displayed is not dismissed by it.
     */
    private static WelcomeToast instance;

    private WelcomeToast(Context context , String name){

        density = getDensity(context);
        windowManager =(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        rootView=new RelativeLayout(context);
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(params);
        rootView.bringToFront();

        GradientDrawable gd=new GradientDrawable();

        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(45);
        gd.setColor(Color.parseColor("#3C3C3C"));

        bubbleView=new RelativeLayout(context);
        // The bubble is 32 dp tall inside an 80 dp window, which leaves room for its 25 dp
        // downward slide. At density 2 it is 64 px inside a 160 px window.
        RelativeLayout.LayoutParams params2=new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, (int)(32*density));
        params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bubbleView.setLayoutParams(params2);
        bubbleView.setBackgroundDrawable(gd);
        bubbleView.getBackground().setAlpha(180);
        rootView.addView(bubbleView);

        TextView textView=new TextView(context);
        // The leading space and trailing spaces pad the text inside the rounded bubble.
        textView.setText( " "+ AndroidUtils.getString(context,"welcome_login")+name +"    ");
        textView.setTextSize(17);
        textView.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams params3=new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params3.addRule(RelativeLayout.CENTER_IN_PARENT);
        textView.setLayoutParams(params3);
        bubbleView.addView(textView);

        windowParams=new WindowManager.LayoutParams();
        windowParams.height=(int)(80*density);
        windowParams.width=WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.format= PixelFormat.TRANSLUCENT;
        windowParams.type= WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        windowParams.gravity= Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Not touchable and not focusable, so taps and key input go to the app underneath while
        // the bubble shows.
        windowParams.flags=WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

    }

    private float getDensity(Context context){
        DisplayMetrics displayMetrics=context.getResources().getDisplayMetrics();
        return displayMetrics.density;
    }

    public static WelcomeToast show(Context context,String name){
        instance=new WelcomeToast(context,name);
        return instance;
    }

    /**
     * Timeline: 1000 ms sliding from -40 dp to 25 dp, 2000 ms held, then 300 ms back to -40 dp.
     * Removal follows after about 3.3 seconds.
     */
    private void startAnimation(){

        animatorSet=null;
        animatorSet=new AnimatorSet();

        ObjectAnimator objectAnimator1=ObjectAnimator.ofFloat(bubbleView,"translationY",-40*density,25*density);
        objectAnimator1.setDuration(1000);
        ObjectAnimator objectAnimator2=ObjectAnimator.ofFloat(bubbleView,"translationY",25*density,25*density);
        objectAnimator2.setDuration(2000);
        ObjectAnimator objectAnimator3=ObjectAnimator.ofFloat(bubbleView,"translationY",25*density,-40*density);
        objectAnimator3.setDuration(300);

        animatorSet.play(objectAnimator1).before(objectAnimator2);
        animatorSet.play(objectAnimator2).before(objectAnimator3);
        animatorSet.addListener(animationListener);
        animatorSet.start();
    }

    /**
     * If addView throws IllegalStateException, the error is only printed and the animation still
     * starts.
     */
    public void display(){
        try {
            windowManager.addView(rootView,windowParams);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        startAnimation();
    }

    public boolean isShowing(){
        if(rootView!=null){
            return rootView.isShown();
        }
        return false;
    }

    /**
     * Removal errors from a view that is not attached are printed and ignored.
     */
    public void dismiss(){
        if(rootView!=null){
            try {
                windowManager.removeView(rootView);
            } catch (IllegalStateException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            rootView=null;
        }
    }

    /**
     * Only the end event matters here: it removes the bubble when the animation finishes.
     */
    private Animator.AnimatorListener animationListener=new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            dismiss();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

}
