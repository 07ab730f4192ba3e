/*
 * Photo pager that shows pages through a MetadataViewerAdapter, which also receives the pager. It
 * changes two sizing factors before the inherited start-up logic reads them.
 */
package net.sourceforge.lormerix;

import net.sourceforge.lormerix.adapters.MetadataViewerAdapter;

public class MetadataViewer extends PhotoViewer
{
    private static final String TAG = "MetadataViewer";


    @Override
    protected void createAdapter() throws Exception
    {
        myPagerAdapter = new MetadataViewerAdapter(myImageUris, myImageBitmaps, myZoomedBitmaps,
                                                   myMaxBitmapSize, myFontSize, myActivity);
        myViewPager.setAdapter(myPagerAdapter);
        ((MetadataViewerAdapter) myPagerAdapter).setViewPager(myViewPager);
    }


    @Override
    protected void onStart()
    {
        // onStartCommon divides display width × height × 4 by this factor, so a factor of 3 caps
        // each bitmap at a third of a full-screen bitmap.
        myMaxBitmapFactor = 3; // bigger than usual for screen
        // onStartCommon divides comfortableFit by this factor, so a larger value keeps fewer pages
        // offscreen.
        myFitFactor = 8; // smaller than usual for more fitting objects
        super.onStart();
    }

}
