/*
 * Runs the first-launch guide: a pager with a linked indicator, where the enter button appears
 * only on the last page. Entering marks the first run as done and replaces this screen with the
 * main screen.
 */
package com.lorsalix.cleanmaster.Act.loading;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorsalix.cleanmaster.Act.ActMain;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.LanguageAwareActivity;
import com.lorsalix.cleanmaster.PrefsManager;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.layout.vPager.UIIndicatorLayout;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.layout.vPager.UIPagerLayout;
import com.lorsalix.ucc.R;

public class ActGuidePager extends LanguageAwareActivity
{
    private void applyLanguage()
    {
        final UIPagerLayout pagerLayout = ( UIPagerLayout ) findViewById( R.id.rootLayout );
        // Starting on page 0 with the button hidden matches what the listener would show before
        // any page change fires.
        pagerLayout.setSelection( 0 );
        findViewById( R.id.jumpToMainAct ).setVisibility( View.GONE );

        (( UIIndicatorLayout ) findViewById( R.id.indicatorLayout )).setPagerLayout( pagerLayout );

        // 仅在最后一页显示进入按钮
        pagerLayout.addPageSelectListener( new UIPagerLayout.PageSelectListener()
        {
            @Override
            public void onPageSelected( int index )
            {
                View jump = findViewById( R.id.jumpToMainAct );
                // The last index is the child count minus one, e.g. with 3 pages the button shows
                // only at index 2.
                if( index == pagerLayout.getChildCount() - 1 )
                    jump.setVisibility( View.VISIBLE );
                else
                    jump.setVisibility( View.GONE );

                AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActGuidePager.Guide" + String.valueOf( index ) );
            }
        } );
    }

    public void jumpToMainAct( View view )
    {
        AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActGuidePager.EnterAPP" );
        // Storing false makes the loading screen go straight to the main screen on later launches.
        PrefsManager.getInstance().setBoolean( "FirstRunApp", false );

        Intent intent = new Intent( this, ActMain.class );
        startActivity( intent );
        finish();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.act_guide_pager );
        applyLanguage();
    }
}
