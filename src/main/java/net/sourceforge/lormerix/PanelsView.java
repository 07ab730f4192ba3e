/*
 * Lays out the panel GridViews side by side, 1px dividers between them and a grabber below each
 * divider. init must run before setMode, and setMode must run before the first measure, because
 * both of those passes read myPanelWidth. Widths are display-width percentages converted to pixels
 * in setMode, then applied as exact sizes in onMeasure and as positions in onLayout.
 */
package net.sourceforge.lormerix;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;

import net.sourceforge.lormerix.utils.Utils;

/*
 * This view draws panel dividers and sets widths of panels
 */

public class PanelsView extends ViewGroup
{
    private static final String TAG = "PanelsView";

    private Activity myActivity;
    private int myVirtualDisplayWidth = 0;
    private int[] myPanelWidth;
    private Panels myPanels = null;


    public PanelsView(Context context)
    {
        super(context);
    }


    public PanelsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public void init(Activity activity, Panels panels)
    {
        myActivity = activity;
        myPanels = panels;
    }


    /**
     * There must be at least three panels, or writing index 2 throws. Any panel past the third
     * gets width 0. Example: display 1080 with 50/30/20 gives 540, 324 and 216 pixels. Integer
     * division can leave the total a few pixels short.
     */
    public void setMode(int percent1, int percent2, int percent3)
    {
        int displayWidth;
        int panelCount = myPanels.getPanelLists().size();

        myPanelWidth = new int[panelCount];

        myPanelWidth[0] = percent1;
        myPanelWidth[1] = percent2;
        myPanelWidth[2] = percent3;

        displayWidth = Utils.getDisplaySize(myActivity).x;

        // Total width of all panels; it exceeds the display when the percentages add up to more
        // than 100.
        myVirtualDisplayWidth = 0;
        for (int i = 0; i < panelCount; ++i)
        {
            myPanelWidth[i] = (myPanelWidth[i] * displayWidth) / 100;

            myVirtualDisplayWidth += myPanelWidth[i];
        }

        requestLayout();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width;
        int widthSpec;
        int heightSpec;
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);


        // Every panel gets exactly the parent's available height.
        heightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);

        ArrayList<GridView> panels = myPanels.getPanelLists();

        for (int i = 0, count = panels.size(); i < count; ++i)
        {
            width = myPanelWidth[i];
            widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

            panels.get(i).measure(widthSpec, heightSpec);
        }

        // measure the divider
        if (myPanels.getPanelDividers().size() > 0)
        {
            // Only the first divider is measured, at 1px wide with the parent's original height
            // spec.
            int dividerWidthSpec = MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY);
            myPanels.getPanelDividers().get(0).measure(dividerWidthSpec, heightMeasureSpec);
        }

        // resolveSize keeps the summed panel width within what the parent's spec allows.
        setMeasuredDimension(resolveSize(myVirtualDisplayWidth, widthMeasureSpec),
                             resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }


    @Override
    protected void onLayout(boolean change, int left, int top, int right, int bottom)
    {
        // Any Exception or Error during layout is logged and swallowed, so the rest of the
        // placement is skipped.
        try
        {
            ArrayList<GridView> panels = myPanels.getPanelLists();

            // Each panel is drawn 2px narrower than its share, and the next one starts 2px later.
            // Example with left 0 and widths 540 and 324: panel 0 spans 1–539 and panel 1 spans
            // 541–863.
            int l = left + 1;
            int r;

            // leave a 2px gap between panels for the separators
            int sep = 2;

            for (int i = 0; i < panels.size(); ++i)
            {
                r = (l + myPanelWidth[i]) - sep;
                panels.get(i).layout(l, top, r, bottom);
                l = r + (sep);
            }

            // place panel dividers and their grabbers
            for (int i = 0; i < myPanels.getPanelDividers().size(); ++i)
            {
                // Divider i sits at the running sum of widths, so with 540 it fills 540–541,
                // inside the gap between panels 0 and 1.
                left += myPanelWidth[i];
                myPanels.getPanelDividers().get(i).layout(left, top, left + 1, bottom);

                // The grabber is a 100×100 box centred on the divider, placed just below the
                // bottom edge.
                myPanels.getPanelGrabbers().get(i).layout(left - 50, bottom, left + 50, bottom + 100);
            }

        }
        catch (Exception e)
            { Utils.logE(TAG,"onLayout", e); }
        catch (Error e)
            { Utils.logE(TAG,"onLayout", e); }
    }
}
