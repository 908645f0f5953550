/*
 * SurfaceView whose drawing surface is handed to a native layout engine, with touches forwarded to
 * it as mouse events. On native request it shows an EditText, found by resource id in the root
 * view, over a given rectangle. Each change to the edit's text goes to native code as
 * non-undoable, and finishing sends the final text as undoable. A static counter makes only the
 * most recently constructed view answer surface callbacks.
 */
package com.norvolin.layoutengine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalnozo.logger.Logger;

public abstract class LayoutEngineView extends SurfaceView
{
	private static native void SetDisplayResolution(long nativePtr, int cx, int cy);
	private static native void SetScreenSurface(long nativePtr, View owner, Surface surface, int nNativePixelFormat, int cx, int cy);
	private static native void Mouse(long nativePtr, int nEvent, int x, int y);
	private static native void SetText(long nativePtr, String strText, boolean bUndoable);

	static final int MEVT_DOWN = 0;
	static final int MEVT_UP = 1;
	static final int MEVT_MOVE = 2;

	/**
	 * Every change sends the whole text, not a delta.
	 */
	class EditTextChangeListener implements TextWatcher
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			setText(s.toString(), false);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}
	}

	class EditTextActionListener implements TextView.OnEditorActionListener
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			switch(actionId)
			{
				// Done closes the edit; returning false leaves the event unconsumed, so the
				// EditText still applies its default handling.
				case EditorInfo.IME_ACTION_DONE:
					FinishEditing(false);
					break;
			}

			return false;
		}
	}

	/**
	 * Shared by all instances and raised by each constructor.
	 */
	private static int m_nGlobalViewID = 0;

	private long m_nNativePtr = 0;
	private EditText m_editView = null;

	/**
	 * Ensures the listeners are attached only once, so repeated edits do not send each change
	 * twice.
	 */
	private boolean m_bEditListeners = false;

	private int m_nEditResID = 0;

	private int m_nViewID;

	protected void setDisplayResolution(int cx, int cy)
	{
		SetDisplayResolution(m_nNativePtr, cx, cy);
	}

	protected void mouse(int nEvent, int x, int y)
	{
		Mouse(m_nNativePtr, nEvent, x, y);
	}

	protected void setText(String strText, boolean bUndoable)
	{
		SetText(m_nNativePtr, strText, bUndoable);
	}

    /**
     * An nEditResID of 0 makes StartEditing always return false.
     */
    public LayoutEngineView(Context context, AttributeSet attrs, int defStyle,
			 final int nEditResID)
    {
        super(context, attrs);

		m_nEditResID = nEditResID;

		// The second view built gets 2, after which the first view's callbacks see 1 != 2 and
		// return early.
		m_nViewID = ++m_nGlobalViewID;

		setBackgroundColor(Color.TRANSPARENT);

		getHolder().setFormat(PixelFormat.RGBA_8888);
		getHolder().addCallback(new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
				if(m_nViewID != m_nGlobalViewID)
				{
					Logger.str("surfaceChanged: m_nViewID mismatch");
					return;
				}

				// The full display size goes to native code separately from the surface size
				// passed next.
				DisplayMetrics metrics = LayoutEngineView.this.getResources().getDisplayMetrics();
				setDisplayResolution(metrics.widthPixels, metrics.heightPixels);

				SetScreenSurface(m_nNativePtr, LayoutEngineView.this, holder.getSurface(), format, width, height);
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder)
			{
				if(m_nViewID != m_nGlobalViewID)
				{
					Logger.str("surfaceDestroyed: m_nViewID mismatch");
					return;
				}

				// A null surface with zero sizes tells native code the surface is gone.
				SetScreenSurface(m_nNativePtr, LayoutEngineView.this, null, 0, 0, 0);
			}
		});
    }

	/**
	 * Until this is called, every native call receives 0.
	 */
	public void setNativeCallback(long nCallback)
	{
		m_nNativePtr = nCallback;
	}

	/**
	 * Bit flags in dwFlags; several can be combined.
	 */
	static final int ECO_SECURE = 1;
	static final int ECO_READONLY = 2;
	static final int ECO_NUMBER = 4;
	static final int ECO_DECIMAL = 8;
	static final int ECO_SIGNED = 16;
	static final int ECO_EMAIL = 32;
	static final int ECO_PERSON_NAME = 64;

	static final int ECO_MULTILINE = 128;
	static final int ECO_BOLD = 256;

	/**
	 * Alignment flags in dwCAFlags; on each axis the low edge wins over the high edge, which wins
	 * over the centre.
	 */
	static final int CAF_LOX = 1;
	static final int CAF_LOY = 2;
	static final int CAF_HIX = 4;
	static final int CAF_HIY = 8;
	static final int CAF_CX = 64;
	static final int CAF_CY = 128;

	/**
	 * Places the edit over the pixel rectangle as margins, which take effect only inside a
	 * FrameLayout parent. Returns false with nothing changed when there is no resource id, an edit
	 * is already open, or the view is not found.
	 */
	boolean StartEditing(int left, int top, int right, int bottom, String strValue, int nForeColor, int nFontSize, int dwFlags, int dwCAFlags, int nMaxLength)
	{
		if(m_nEditResID == 0)
		{
			return false;
		}

		if(m_editView != null)
		{
			return false;
		}

		m_editView = (EditText)(getRootView().findViewById(m_nEditResID));
		if(m_editView == null)
		{
			return false;
		}

		if(!m_bEditListeners)
		{
			m_editView.addTextChangedListener(new EditTextChangeListener());
			m_editView.setOnEditorActionListener(new EditTextActionListener());
		
			m_bEditListeners = true;
		}

		int nGravity = 0;

		// CAF_HIX|CAF_CY = 4|128 gives RIGHT|CENTER_VERTICAL, and LOX|HIX gives LEFT.
		if((dwCAFlags & CAF_LOX) != 0)
			nGravity |= Gravity.LEFT;
		else if((dwCAFlags & CAF_HIX) != 0)
			nGravity |= Gravity.RIGHT;
		else if((dwCAFlags & CAF_CX) != 0)
			nGravity |= Gravity.CENTER_HORIZONTAL;

		if((dwCAFlags & CAF_LOY) != 0)
			nGravity |= Gravity.TOP;
		else if((dwCAFlags & CAF_HIY) != 0)
			nGravity |= Gravity.BOTTOM;
		else if((dwCAFlags & CAF_CY) != 0)
			nGravity |= Gravity.CENTER_VERTICAL;

		m_editView.setGravity(nGravity);

		// Left 10, top 20, right 110 and bottom 60 give a 100×40 box offset by 10 and 20.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(right - left, bottom - top);
		params.leftMargin = left;
		params.topMargin = top;
		m_editView.setLayoutParams(params);
		m_editView.requestLayout();

		// Each field has its own maximum, none for 0, in force before the value is set.
		m_editView.setFilters((nMaxLength > 0) ? new InputFilter[] { new InputFilter.LengthFilter(nMaxLength) } : new InputFilter[0]);

		// The listener is already attached, so this sends the starting value to native code as
		// non-undoable.
		m_editView.setText(strValue);

		boolean bMultiLine = ((dwFlags & ECO_MULTILINE) != 0);

		m_editView.setSingleLine(!bMultiLine);
		m_editView.setTextColor(nForeColor);
		m_editView.setTypeface(Typeface.defaultFromStyle((dwFlags & ECO_BOLD) != 0 ? Typeface.BOLD : Typeface.NORMAL));

		// The size is in pixels; 0 or less keeps whatever size the edit last had.
		if(nFontSize > 0)
		{
			m_editView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nFontSize);
		}

		m_editView.setVisibility(View.VISIBLE);

		m_editView.requestFocus();

		// ECO_NUMBER|ECO_SECURE = 5 gives TYPE_CLASS_NUMBER with NUMBER_VARIATION_PASSWORD; a flag
		// value of 0 leaves plain text.
		int nInputType = InputType.TYPE_CLASS_TEXT;

		if((dwFlags & (ECO_NUMBER | ECO_DECIMAL | ECO_SIGNED)) != 0)
			nInputType = InputType.TYPE_CLASS_NUMBER;
		// The number class has its own password variation; the text one does not mask digits.
		if((dwFlags & ECO_SECURE) != 0)
			nInputType |= (nInputType == InputType.TYPE_CLASS_NUMBER) ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
		if((dwFlags & ECO_DECIMAL) != 0)
			nInputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
		if((dwFlags & ECO_SIGNED) != 0)
			nInputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
		if((dwFlags & ECO_EMAIL) != 0)
			nInputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		if((dwFlags & ECO_PERSON_NAME) != 0)
			nInputType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		if(bMultiLine)
			nInputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;

		m_editView.setInputType(nInputType);

		// strValue must not be null. The cursor is placed at the end once the input type is set,
		// since a password type sets the text again and leaves the cursor at the start.
		m_editView.setSelection(strValue.length());

		// A read-only field takes no keys, paste or input method; the next setInputType restores
		// the key listener.
		if((dwFlags & ECO_READONLY) != 0)
			m_editView.setKeyListener(null);

		// The keyboard is requested only after the edit is visible and focused.
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null)
		{
			imm.showSoftInput(m_editView, 0);
		}

		return true;
	}

	/**
	 * Sends the final text as undoable, hides the keyboard and the edit, and clears m_editView so
	 * StartEditing can run again; it does nothing when no edit is open.
	 */
	void FinishEditing(boolean bAppend)
	{
		if(m_editView == null)
		{
			return;
		}

		setText((m_editView.getText() != null) ? m_editView.getText().toString() : "", true);

		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null)
		{
			imm.hideSoftInputFromWindow(m_editView.getWindowToken(), 0);
		}

		m_editView.setVisibility(View.GONE);
		m_editView = null;
	}

	/**
	 * True only when it closed an open edit, which keeps the activity from handling the back
	 * press.
	 */
	boolean onBack()
	{
		if(m_editView == null)
		{
			return false;
		}

		FinishEditing(false);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// A tap anywhere on the surface commits the open edit before the press reaches
				// native code.
				if(m_editView != null)
				{
					FinishEditing(false);
				}
				// Coordinates are truncated to whole pixels.
				mouse(MEVT_DOWN, (int)event.getX(), (int)event.getY());
				return true;

			case MotionEvent.ACTION_UP:
				mouse(MEVT_UP, (int)event.getX(), (int)event.getY());
				return true;

			case MotionEvent.ACTION_MOVE:
				mouse(MEVT_MOVE, (int)event.getX(), (int)event.getY());
				return true;
		}

		// Other actions, such as cancel, go to the default handling.
		return super.onTouchEvent(event);
	}
}
