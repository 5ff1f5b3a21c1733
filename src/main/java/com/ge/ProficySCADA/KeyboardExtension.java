/*
 * Provides a strip of extra keyboard keys: three sticky toggles for ctrl, alt and shift, followed
 * by a horizontally scrolling row of 25 keys such as tab, the arrows and F1 to F12. The
 * constructor fills a static table of key names, codes and flags. init() must then run with the
 * owning HostConnecter before any button is used, because it builds every view and stores the
 * owner. Each press is passed to NativeInterface.Native_sendExtendedKeyEvent. Pressing a scroll
 * key also releases any active toggles, so a modifier applies to one key only. The scroll view
 * resizes its buttons whenever its size changes.
 */
package com.ge.ProficySCADA;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

//////////////////////////////////////////////////////////////////////////
public class KeyboardExtension extends RelativeLayout {
  //////////////////////////////////////////////////////////////////////////
  private class ExtendedKeyboardItem {
    /**
     * Each entry holds the label shown on its button, the code sent when it is pressed, and two
     * flags that init() packs into the button's view id.
     */
    String  m_name;
    int     m_keycode;
    boolean m_extended;
    boolean m_clearText;

    /**
     * The values are stored as given and never changed afterwards.
     */
    public ExtendedKeyboardItem(String name, int code, boolean isExtended, boolean clearText) {
      m_name = name;
      m_keycode = code;
      m_extended = isExtended;
      m_clearText = clearText;
    }

    public String getName() {
      return m_name;
    }

    public int getKeycode() {
      return m_keycode;
    }

    public boolean getExtended() {
      return m_extended;
    }

    public boolean getClearHiddenText() {
      return m_clearText;
    }
  };

  /**
   * This must be a GoGlobalActivity: init() and ScrollButtonsView cast it to reach the window
   * manager.
   */
  Context m_Context;

  //////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////
  //
  // Extended Keyboard Members
  //
  //////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////

  static ExtendedKeyboardItem[] ExtendedKeyboardItems;
  /**
   * The count sizes the key table and bounds the button loop in init(), so it must equal the
   * number of entries the constructor fills (25, indices 0 to 24).
   */
  static int                    ACCViewCharactersCount = 25;

  /**
   * These are kept so that clearToggles() can reset their text colour after the modifiers are
   * released.
   */
  TextView m_CtrlButton;
  TextView m_AltButton;
  TextView m_ShiftButton;

  /**
   * These are passed as the second argument to Native_sendExtendedKeyEvent; scroll keys send 0
   * there instead.
   */
  final static int CTRL_KEY = 1;
  final static int ALT_KEY = 2;
  final static int SHIFT_KEY = 3;

  /**
   * m_Owner is set by init() and used by scrollButtonPressed() to reset its m_HiddenTextView.
   */
  HostConnecter m_Owner;

  /**
   * The scrolling container and the horizontal row inside it. The row stays null until init()
   * builds it, and onSizeChanged checks for that.
   */
  ScrollButtonsView m_ScrollButtons;
  LinearLayout      m_ScrollButtonsLayout = null;
  /**
   * Each flag is true while its toggle is latched. A latched toggle is shown in cyan, a released
   * one in white.
   */
  boolean           m_CtrlChecked = false;
  boolean           m_ShiftChecked = false;
  boolean           m_AltChecked = false;

  //////////////////////////////////////////////////////////////////////////
  public KeyboardExtension(Context context) {
    super(context);
    m_Context = context;

    // The table is static, so building a second instance replaces the array that every instance
    // reads.
    ExtendedKeyboardItems = new ExtendedKeyboardItem[ACCViewCharactersCount];

    // All key codes listed are below 0x10000, so the flag bits that init() ORs in never overlap a
    // code.
    ExtendedKeyboardItems[0] = new ExtendedKeyboardItem("tab", 3849, false, true);
    ExtendedKeyboardItems[1] = new ExtendedKeyboardItem("esc", 283, true, false);
    ExtendedKeyboardItems[2] = new ExtendedKeyboardItem("home", 18212, true, true);
    ExtendedKeyboardItems[3] = new ExtendedKeyboardItem("end", 20259, true, true);
    ExtendedKeyboardItems[4] = new ExtendedKeyboardItem("insert", 21037, true, false);
    ExtendedKeyboardItems[5] = new ExtendedKeyboardItem("delete", 21294, true, false);
    ExtendedKeyboardItems[6] = new ExtendedKeyboardItem("pg up", 18721, true, false);
    ExtendedKeyboardItems[7] = new ExtendedKeyboardItem("pg dn", 20770, true, false);
    ExtendedKeyboardItems[8] = new ExtendedKeyboardItem("up", 18470, true, true);
    ExtendedKeyboardItems[9] = new ExtendedKeyboardItem("down", 20520, true, true);
    ExtendedKeyboardItems[10] = new ExtendedKeyboardItem("left", 19237, true, true);
    ExtendedKeyboardItems[11] = new ExtendedKeyboardItem("right", 19751, true, true);
    ExtendedKeyboardItems[12] = new ExtendedKeyboardItem("scrl lock", 18065, false, false);
    ExtendedKeyboardItems[13] = new ExtendedKeyboardItem("F1", 15216, false, false);
    ExtendedKeyboardItems[14] = new ExtendedKeyboardItem("F2", 15473, false, false);
    ExtendedKeyboardItems[15] = new ExtendedKeyboardItem("F3", 15730, false, false);
    ExtendedKeyboardItems[16] = new ExtendedKeyboardItem("F4", 15987, false, false);
    ExtendedKeyboardItems[17] = new ExtendedKeyboardItem("F5", 16244, false, false);
    ExtendedKeyboardItems[18] = new ExtendedKeyboardItem("F6", 16501, false, false);
    ExtendedKeyboardItems[19] = new ExtendedKeyboardItem("F7", 16758, false, false);
    ExtendedKeyboardItems[20] = new ExtendedKeyboardItem("F8", 17015, false, false);
    ExtendedKeyboardItems[21] = new ExtendedKeyboardItem("F9", 17272, false, false);
    ExtendedKeyboardItems[22] = new ExtendedKeyboardItem("F10", 17529, false, false);
    ExtendedKeyboardItems[23] = new ExtendedKeyboardItem("F11", 22394, false, false);
    ExtendedKeyboardItems[24] = new ExtendedKeyboardItem("F12", 22651, false, false);
  }

  //////////////////////////////////////////////////////////////////////////
  public void init(HostConnecter owner) {
    // The owner is stored first; scrollButtonPressed relies on it for keys that clear hidden text.
    m_Owner = owner;

    // Based on the current screen dpi, calculate the widths of the toggle
    //      and scroll buttons.
    DisplayMetrics metrics = new DisplayMetrics();
    ((GoGlobalActivity)m_Context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // Widths follow horizontal dpi: at xdpi 320 each toggle is 160 px and each scroll key starts
    // at 192 px, before onSizeChanged resizes the keys.
    int ctrlAltShiftButtonWidth = (int) (metrics.xdpi * 0.5);
    int scrollButtonItemWidth  = (int) (metrics.xdpi * 0.6);

    // Build Ctrl Button
    int                  ctrlButtonViewId  = 7441;
    // The frame and the TextView inside it get the same id. The frame's id anchors the RIGHT_OF
    // rule for alt, while the TextView's id is what toggleButtonPressed compares against.
    FrameLayout          ctrlViewFrame     = null;
    LayoutParams         ctrlViewFrameLP   = new LayoutParams(ctrlAltShiftButtonWidth, LayoutParams.MATCH_PARENT);
    // ctrl is pinned to the left edge; alt, shift and the scroll area each chain RIGHT_OF the
    // previous frame's id.
    ctrlViewFrameLP.addRule(ALIGN_PARENT_LEFT);

    // The 2 px padding on the transparent frame leaves a gap around each coloured button.
    ctrlViewFrame = new FrameLayout(m_Context);
    ctrlViewFrame.setPadding(2, 2, 2, 2);
    ctrlViewFrame.setBackgroundColor(Color.TRANSPARENT);
    ctrlViewFrame.setId(ctrlButtonViewId);
    addView(ctrlViewFrame, ctrlViewFrameLP);

    LayoutParams ctrlButtonLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    m_CtrlButton = new TextView(m_Context);
    m_CtrlButton.setBackgroundColor(Color.argb(255, 23, 63, 111));
    m_CtrlButton.setTextColor(Color.WHITE);
    m_CtrlButton.setText("ctrl");
    m_CtrlButton.setId(ctrlButtonViewId);
    m_CtrlButton.setTypeface(Typeface.DEFAULT);
    m_CtrlButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    m_CtrlButton.setGravity(android.view.Gravity.CENTER);
    m_CtrlButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            toggleButtonPressed(view);
          }
        });
    ctrlViewFrame.addView(m_CtrlButton, ctrlButtonLP);

    // Build Alt Button
    int                  altButtonViewId  = 14354;
    FrameLayout          altViewFrame     = null;
    LayoutParams         altViewFrameLP   = new LayoutParams(ctrlAltShiftButtonWidth, LayoutParams.MATCH_PARENT);
    // This rule only works because the ctrl frame was given ctrlButtonViewId before being added.
    altViewFrameLP.addRule(RIGHT_OF, ctrlButtonViewId);

    altViewFrame = new FrameLayout(m_Context);
    altViewFrame.setPadding(2, 2, 2, 2);
    altViewFrame.setBackgroundColor(Color.TRANSPARENT);
    altViewFrame.setId(altButtonViewId);
    addView(altViewFrame, altViewFrameLP);

    LayoutParams altButtonLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    m_AltButton = new TextView(m_Context);
    m_AltButton.setBackgroundColor(Color.argb(255, 23, 63, 111));
    m_AltButton.setTextColor(Color.WHITE);
    m_AltButton.setText("alt");
    m_AltButton.setId(altButtonViewId);
    m_AltButton.setTypeface(Typeface.DEFAULT);
    m_AltButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    m_AltButton.setGravity(android.view.Gravity.CENTER);
    m_AltButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            toggleButtonPressed(view);
          }
        });
    altViewFrame.addView(m_AltButton, altButtonLP);

    // Build Shift Button
    int                  shiftButtonViewId  = 10768;
    FrameLayout          shiftViewFrame     = null;
    LayoutParams         shiftViewFrameLP   = new LayoutParams(ctrlAltShiftButtonWidth, LayoutParams.MATCH_PARENT);
    shiftViewFrameLP.addRule(RIGHT_OF, altButtonViewId);

    shiftViewFrame = new FrameLayout(m_Context);
    shiftViewFrame.setPadding(2, 2, 2, 2);
    shiftViewFrame.setBackgroundColor(Color.TRANSPARENT);
    shiftViewFrame.setId(shiftButtonViewId);
    addView(shiftViewFrame, shiftViewFrameLP);

    LayoutParams shiftButtonLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    m_ShiftButton = new TextView(m_Context);
    m_ShiftButton.setBackgroundColor(Color.argb(255, 23, 63, 111));
    m_ShiftButton.setTextColor(Color.WHITE);
    m_ShiftButton.setText("shift");
    m_ShiftButton.setId(shiftButtonViewId);
    m_ShiftButton.setTypeface(Typeface.DEFAULT);
    m_ShiftButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    m_ShiftButton.setGravity(android.view.Gravity.CENTER);
    m_ShiftButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            toggleButtonPressed(view);
          }
        });
    shiftViewFrame.addView(m_ShiftButton, shiftButtonLP);

    // This row holds every scroll key. The field is also read by ScrollButtonsView.onSizeChanged
    // when it rebuilds the key widths.
    m_ScrollButtonsLayout = new LinearLayout(m_Context);
    m_ScrollButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);

    ViewGroup.LayoutParams scrollButtonItemLayoutStyle = new ViewGroup.LayoutParams(scrollButtonItemWidth, LayoutParams.MATCH_PARENT);
    ViewGroup.LayoutParams scrollButtonLayoutStyle     = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    // The loop reads ExtendedKeyboardItems[0] to [24], so the table must be filled before init()
    // runs.
    for (int i = 0; i < ACCViewCharactersCount; i++) {
      FrameLayout scrollButtonItem = new FrameLayout(m_Context);
      scrollButtonItem.setPadding(2, 2, 2, 2);
      scrollButtonItem.setBackgroundColor(Color.TRANSPARENT);

      TextView scrollButton = new TextView(m_Context);
      scrollButton.setBackgroundResource(R.drawable.extended_keyboard_button);
      scrollButton.setTextColor(Color.WHITE);
      scrollButton.setText(ExtendedKeyboardItems[i].getName());
      scrollButton.setTypeface(Typeface.DEFAULT);
      scrollButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
      scrollButton.setGravity(android.view.Gravity.CENTER);

      // The view id carries the key code plus the extended-key and clear-hidden-text flags.
      int scrollButtonId = ExtendedKeyboardItems[i].getKeycode();
      // For example, "home" (18212, extended, clear) gets 18212 | 0x10000 | 0x10000000, while
      // "tab" (3849, clear only) gets 3849 | 0x10000000.
      if (ExtendedKeyboardItems[i].getExtended())
        scrollButtonId |= 0x10000;
      if (ExtendedKeyboardItems[i].getClearHiddenText())
        scrollButtonId |= 0x10000000;

      // The packed id is the only place a key's code and flags are kept; scrollButtonPressed
      // unpacks it from the clicked view.
      scrollButton.setId(scrollButtonId);
      scrollButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              scrollButtonPressed(view);
            }
          });
      scrollButtonItem.addView(scrollButton, scrollButtonLayoutStyle);

      m_ScrollButtonsLayout.addView(scrollButtonItem, scrollButtonItemLayoutStyle);
    }

    ViewGroup.LayoutParams scrollViewStyle = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    m_ScrollButtons = new ScrollButtonsView(m_Context);
    // The 30 px padding on each side adds up to the 60 px that onSizeChanged subtracts from the
    // width.
    m_ScrollButtons.setPadding(30, 0, 30, 0);
    m_ScrollButtons.addView(m_ScrollButtonsLayout, scrollViewStyle);

    LayoutParams scrollButtonViewRLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    // The scroll area fills whatever width is left to the right of the shift frame.
    scrollButtonViewRLP.addRule(RIGHT_OF, shiftButtonViewId);

    addView(m_ScrollButtons, scrollButtonViewRLP);

    setBackgroundColor(Color.argb(255, 29, 80, 145));
    setPadding(10, 0, 10, 0);
  }

  //////////////////////////////////////////////////////////////////////////
  public boolean isTogglesActive() {
    // Returns true when at least one of the three toggles is latched.
    if (m_CtrlChecked == true || m_AltChecked == true || m_ShiftChecked == true) {
      return true;
    }

    return false;
  }

  //////////////////////////////////////////////////////////////////////////
  public void clearToggles() {
    // Each latched toggle is released by sending its view id and key with state 1. Its flag is
    // then cleared and its text set back to white. Toggles that are not latched send nothing.
    if (m_CtrlChecked == true) {
      NativeInterface.Native_sendExtendedKeyEvent(7441, CTRL_KEY, 1);
      m_CtrlChecked = false;
      m_CtrlButton.setTextColor(Color.WHITE);
    }
    if (m_AltChecked == true) {
      NativeInterface.Native_sendExtendedKeyEvent(14354, ALT_KEY, 1);
      m_AltChecked = false;
      m_AltButton.setTextColor(Color.WHITE);
    }
    if (m_ShiftChecked == true) {
      NativeInterface.Native_sendExtendedKeyEvent(10768, SHIFT_KEY, 1);
      m_ShiftChecked = false;
      m_ShiftButton.setTextColor(Color.WHITE);
    }
  }

  //////////////////////////////////////////////////////////////////////////
  public void scrollButtonPressed(View view) {
    // The id is the value packed in init(): the key code, plus 0x10000 if the key is extended and
    // 0x10000000 if it clears hidden text.
    int keyID = view.getId();
    int hiddenTextToClear = (0x10000000 & keyID);

    if (hiddenTextToClear != 0) {
      // For keys that clear hidden text, the owner's hidden text view is reset. The flag bit is
      // then removed, so only the code and the 0x10000 bit are sent: "home" sends 18212 + 65536 =
      // 83748.
      m_Owner.m_HiddenTextView.reset();
      keyID &= ~0x10000000;
    }

    // Scroll keys always send key 0 and state 0.
    NativeInterface.Native_sendExtendedKeyEvent(keyID, 0, 0);

    // Latched modifiers are released after the key is sent, so they apply to that one key press.
    clearToggles();
  }

  //////////////////////////////////////////////////////////////////////////
  public void toggleButtonPressed(View view) {
    // toggleState stays 0 when a toggle becomes latched and is set to 1 when it is released, the
    // same value clearToggles() sends.
    int key = 0;
    int toggleState = 0;

    // Determine key
    if (view.getId() == 7441) {
      // ctrl and alt are matched by their fixed ids.
      key = CTRL_KEY;

      m_CtrlChecked = !m_CtrlChecked;

      if (m_CtrlChecked)  {
        m_CtrlButton.setTextColor(Color.CYAN);
      }
      else  {
        m_CtrlButton.setTextColor(Color.WHITE);
        // A press that unlatches the toggle sends state 1, exactly as clearToggles() would.
        toggleState = 1;
      }
    } else if (view.getId() == 14354) {
      key = ALT_KEY;

      m_AltChecked = !m_AltChecked;

      if (m_AltChecked)  {
        m_AltButton.setTextColor(Color.CYAN);
      }
      else  {
        m_AltButton.setTextColor(Color.WHITE);
        toggleState = 1;
      }
    } else {
      // Any view id other than the ctrl and alt ids is treated as shift.
      key = SHIFT_KEY;

      m_ShiftChecked = !m_ShiftChecked;

      if (m_ShiftChecked)  {
        m_ShiftButton.setTextColor(Color.CYAN);
      }
      else  {
        m_ShiftButton.setTextColor(Color.WHITE);
        toggleState = 1;
      }
    }

    // The first argument is the pressed button's own id, which is the same value clearToggles()
    // sends for that modifier.
    NativeInterface.Native_sendExtendedKeyEvent(view.getId(), key, toggleState);
  }

    //////////////////////////////////////////////////////////////////////////
    ///
    /// Simple subclass of HorizontalScrollView which overrides the onSizeChanged method
    /// in order to resize the scroll buttons based on the view size.
    ///
    //////////////////////////////////////////////////////////////////////////
    private class ScrollButtonsView extends HorizontalScrollView {
        /**
         * buttonSize starts at the default and is recomputed on every size change, so earlier
         * results never carry over.
         */
        int defaultButtonSize = 0;
        int buttonSize = 0;
        public ScrollButtonsView(Context context) {
            super(context);
            DisplayMetrics metrics = new DisplayMetrics();
            ((GoGlobalActivity)m_Context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The default width follows vertical dpi, while init() first sized the keys from
            // horizontal dpi; this value replaces that width on the first size change.
            defaultButtonSize = (int) (metrics.ydpi * 0.6);
            buttonSize = defaultButtonSize;
        }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        // Zero-sized passes, such as before the first layout, are ignored so that the division
        // below never sees zero space.
        if ((width > 0) && (height > 0))
        {
            // Set button width to the default width, then adjust based on the scrollview width.
            int paddingSize = 60;
            // The 60 px matches the 30 px left and right padding set in init().
            int scrollViewWidthAdjusted = width - paddingSize;
            buttonSize = defaultButtonSize;
            // The usable width is divided into as many whole default-sized keys as fit, and each
            // key is widened to fill the space exactly. With a default of 192 and 940 px usable,
            // 940 / 192 = 4 keys, so each becomes 940 / 4 = 235 px. When the space is no wider
            // than one key, the default is kept.
            if (scrollViewWidthAdjusted > buttonSize) {
                buttonSize = scrollViewWidthAdjusted / ((scrollViewWidthAdjusted / buttonSize));
            }

            // The row is null until init() has built it, so an earlier size change skips this
            // step.
            if (m_ScrollButtonsLayout != null) {
                FrameLayout scrollButtonItem;
                int numChildren = m_ScrollButtonsLayout.getChildCount();
                for (int childIndex = 0; childIndex < numChildren; childIndex++) {
                    scrollButtonItem = (FrameLayout)m_ScrollButtonsLayout.getChildAt(childIndex);
                    // Each key frame is removed and re-added at the same index with new layout
                    // params, which keeps the key order and applies the new width.
                    m_ScrollButtonsLayout.removeView(scrollButtonItem);
                    scrollButtonItem.setLayoutParams(new ViewGroup.LayoutParams(buttonSize, LayoutParams.MATCH_PARENT));
                    m_ScrollButtonsLayout.addView(scrollButtonItem, childIndex);
                }
            }
        }
    }
  }
}
