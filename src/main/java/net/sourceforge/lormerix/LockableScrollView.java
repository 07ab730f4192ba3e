/*
 * Horizontal scroll view whose own touch handling is turned off, so it moves only through code.
 * When the back key arrives before the input method, it clears focus from the activity's focused
 * view.
 */
package net.sourceforge.lormerix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class LockableScrollView extends HorizontalScrollView {
   /**
    * Stays null until setMain is called; until then the back key clears nothing.
    */
   private LormeRix myMain;

   public LockableScrollView(Context context) {
      super(context);
   }

   public LockableScrollView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public void setMain(LormeRix main) {
      myMain = main;
   }

   @Override
   public boolean dispatchKeyEventPreIme(KeyEvent event) {
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
         if (myMain != null) {
            View view = myMain.getCurrentFocus();
            if (view != null)
               view.clearFocus();
         }
      }
      return super.dispatchKeyEventPreIme(event);
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Returning false skips HorizontalScrollView's drag handling, so touches given to this view
      // do not scroll it.
      return false;
   }
}
