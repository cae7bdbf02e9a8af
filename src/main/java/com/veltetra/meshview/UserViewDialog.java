/*
 * Draws an overlay directly onto an activity's content from six plain Buttons: a translucent
 * full-screen backdrop, two title rows, a middle text row, a main button and CANCEL. m_visible
 * records whether those views are attached, which keeps Show and Hide from acting twice. Sizes
 * come from the display: m_width is a quarter of the shorter side and m_height half of that. A
 * click on either action button hides the overlay and passes that button's id to OnMenuClick, so
 * the activity must implement OnEvent.
 */
package com.veltetra.meshview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

public class UserViewDialog implements View.OnClickListener
{
    public UserViewDialog ( Activity activity, String title1, String title2, String midText,
                            String mainButtonTitle, int clickId, int cancelClickId )
    {
        m_activity = activity ;
        m_visible = false ;
        m_title1 = title1 ;
        m_title2 = title2 ;
        m_midText = midText ;
        m_mainButtonTitle = mainButtonTitle ;
        m_clickId = clickId ;
        m_cancelId = cancelClickId ;
        // These sizes are computed once, here. Later Show calls re-read the display for row widths
        // and margins but keep these sizes. On a 1080x1920 display, m_width is 270 and m_height is
        // 135.
        m_width = GetButtonsWidth () ;
        m_height = m_width / 2 ;
    }

    public boolean IsVisible () { return m_visible ; }

    public void Update() {
        if ( IsVisible () )
        {
            // Rebuilds the views, so positions that depend on the current display size are
            // recalculated.
            Hide() ;
            Show() ;
        }
    }

    /**
     * Does nothing while visible. Each call adds a new set of views, and Hide removes them.
     */
    public void Show ()
    {
        if ( IsVisible () )
        {
            return ;
        }

        // Hide and Update rely on this flag to know that the six views exist.
        m_visible = true ;
        GradientDrawable gradientDrawable = new GradientDrawable
            ( GradientDrawable.Orientation.TOP_BOTTOM, new int [] {Color.argb( 150, 0x00, 0x00, 0x00 ), Color.argb ( 150, 0x00, 0x00, 0x00)} ) ;
        gradientDrawable.setCornerRadius ( 0.3f ) ;
        m_background = new Button( m_activity ) ;
        m_background.setBackground ( gradientDrawable ) ;
        FrameLayout.LayoutParams lllp_background =
            new FrameLayout.LayoutParams ( GetDisplayWidth (), GetDisplayHeight (), Gravity.TOP ) ;
        m_activity.addContentView ( m_background, lllp_background ) ;

        GradientDrawable gradientDrawableTitle = new GradientDrawable
                ( GradientDrawable.Orientation.TOP_BOTTOM, new int [] {Color.argb( 0, 0x00, 0x00, 0x00 ), Color.argb ( 0, 0x00, 0x00, 0x00)} ) ;
        gradientDrawableTitle.setCornerRadius ( 0.3f ) ;

        m_titleButton1 = new Button( m_activity ) ;
        m_titleButton1.setBackground ( gradientDrawableTitle ) ;
        SetButtonText ( m_titleButton1, m_title1, false ) ;
        FrameLayout.LayoutParams lllp_title1 =
            new FrameLayout.LayoutParams ( GetDisplayWidth (), m_height, Gravity.TOP ) ;
        // With m_height 135, title1 starts 135 px from the top and title2 at 5*135/3 = 225, so the
        // two rows overlap by 45 px.
        lllp_title1.setMargins ( 0, m_height, 0, 0 ) ;
        m_activity.addContentView ( m_titleButton1, lllp_title1 ) ;

        m_titleButton2 = new Button( m_activity ) ;
        m_titleButton2.setBackground ( gradientDrawableTitle ) ;
        SetButtonText ( m_titleButton2, m_title2, false ) ;
        FrameLayout.LayoutParams lllp_title2 =
                new FrameLayout.LayoutParams ( GetDisplayWidth (), m_height, Gravity.TOP ) ;
        lllp_title2.setMargins ( 0, 5 * m_height / 3, 0, 0 ) ;
        m_activity.addContentView ( m_titleButton2, lllp_title2 ) ;

        m_midTextButton = new Button( m_activity ) ;
        m_midTextButton.setBackground ( gradientDrawableTitle ) ;
        SetButtonText ( m_midTextButton, m_midText, true ) ;
        FrameLayout.LayoutParams lllp_summary =
                new FrameLayout.LayoutParams ( GetDisplayWidth (), m_height, Gravity.TOP ) ;
        // The middle row ends exactly at the vertical centre: on a 1920 px high display its top
        // margin is 960 - 135 = 825.
        lllp_summary.setMargins ( 0, GetDisplayHeight () / 2 - m_height, 0, 0 ) ;
        m_activity.addContentView ( m_midTextButton, lllp_summary ) ;

        // The main button is twice m_width and CANCEL is 1.2 times m_width: 540 and 324 px when
        // m_width is 270.
        int okWidth = m_width * 2 ;
        int cancelWidth = ( int )( m_width * 1.2 ) ;

        GradientDrawable gradientDrawableButton = new GradientDrawable
                ( GradientDrawable.Orientation.TOP_BOTTOM, new int [] {Color.argb( 220, 150, 0x96, 0x96 ), Color.argb ( 220, 0x64, 0x64, 0x64)} ) ;
        gradientDrawableButton.setCornerRadius ( 0.3f ) ;

        m_okButton = new Button( m_activity ) ;
        m_okButton.setBackground ( gradientDrawableButton ) ;
        SetButtonText ( m_okButton, m_mainButtonTitle, true ) ;
        FrameLayout.LayoutParams lllp_ok =
            new FrameLayout.LayoutParams ( okWidth, m_height, Gravity.BOTTOM ) ;
        // Bottom gravity plus a left margin of half the spare width centres the button
        // horizontally. It sits 2*m_height above the bottom (270 px), while CANCEL sits m_height/2
        // (67 px) above it.
        lllp_ok.setMargins ( ( GetDisplayWidth () - okWidth ) / 2, 0, 0, m_height*2 ) ;
        // onClick compares against the ids given to the constructor and forwards them to the
        // activity.
        m_okButton.setId ( m_clickId ) ;
        m_okButton.setClickable ( true );
        m_okButton.setOnClickListener( this );

        m_activity.addContentView ( m_okButton, lllp_ok ) ;

        m_cancelButton = new Button( m_activity ) ;
        m_cancelButton.setBackground ( gradientDrawableButton ) ;
        SetButtonText ( m_cancelButton, "CANCEL", true ) ;
        FrameLayout.LayoutParams lllp_cancel =
            new FrameLayout.LayoutParams ( cancelWidth, m_height, Gravity.BOTTOM ) ;
        lllp_cancel.setMargins ( ( GetDisplayWidth () - cancelWidth ) / 2, 0, 0, m_height / 2 ) ;
        m_cancelButton.setId ( m_cancelId ) ;
        m_cancelButton.setClickable ( true );
        m_cancelButton.setOnClickListener( this );

        m_activity.addContentView ( m_cancelButton, lllp_cancel ) ;
    }

    public void Hide ()
    {
        if ( IsVisible () )
        {
            // Each view is detached from the parent that addContentView put it in; calls made
            // while hidden do nothing.
            m_visible = false ;
            ( ( ViewGroup ) m_background.getParent () ).removeView ( m_background ) ;
            ( ( ViewGroup ) m_titleButton1.getParent () ).removeView ( m_titleButton1 ) ;
            ( ( ViewGroup ) m_titleButton2.getParent () ).removeView ( m_titleButton2 ) ;
            ( ( ViewGroup ) m_midTextButton.getParent () ).removeView ( m_midTextButton ) ;
            ( ( ViewGroup ) m_okButton.getParent () ).removeView ( m_okButton ) ;
            ( ( ViewGroup ) m_cancelButton.getParent () ).removeView ( m_cancelButton ) ;
        }
    }

    @Override
    public void onClick ( View view ) {
        // Hiding first clears m_visible, so the activity's handler may call Show again and get a
        // fresh overlay.
        Hide ();
        if ( view.getId() == m_clickId || view.getId() == m_cancelId )
        {
            (( OnEvent ) m_activity ).OnMenuClick(view.getId());
        }
    }

    private int GetDisplayWidth ()
    {
        return m_activity.getWindowManager ().getDefaultDisplay ().getWidth() ;
    }

    private int GetDisplayHeight ()
    {
        return m_activity.getWindowManager ().getDefaultDisplay ().getHeight() ;
    }

    /**
     * Using a quarter of the shorter side keeps the buttons the same size in portrait and
     * landscape; 1080x1920 gives 270.
     */
    private int GetButtonsWidth ()
    {
        int min = Math.min ( GetDisplayWidth (), GetDisplayHeight () ) ;
        return min / 4 ;
    }

    private void SetButtonText ( Button button, String message, boolean bold )
    {
        // The span covers the whole text, so each label is entirely bold or entirely normal; an
        // empty message gives an empty span.
        SpannableString spannableString = new SpannableString( message );
        if ( bold )
        {
            spannableString.setSpan( new StyleSpan( Typeface.BOLD ), 0, spannableString.length(), 0);
        }
        else
        {
            spannableString.setSpan( new StyleSpan( Typeface.NORMAL ), 0, spannableString.length(), 0);
        }

        button.setText ( spannableString ) ;
    }

    /**
     * These views are created by Show and detached by Hide, and each Show replaces them.
     */
    private Button m_background ;
    private Button m_titleButton1 ;
    private Button m_titleButton2 ;
    private Button m_midTextButton ;
    private Button m_okButton ;
    private Button m_cancelButton ;
    private Activity m_activity ;
    private int m_width ;
    private int m_height ;
    private String m_title1 ;
    private String m_title2 ;
    private String m_midText ;
    private String m_mainButtonTitle ;
    private int m_clickId ;
    private int m_cancelId ;
    private boolean m_visible ;
}
