/*
 * Robolectric tests for LayoutEngineView and the activity behind it. They cover surface and touch
 * forwarding, the inline EditText editor and its input flags, the commits that back, touch and
 * pause trigger, and full-screen and orientation requests. Engine calls are read from the log,
 * where health.GetNativeCallback makes 77 the first argument of each. calls() trims the class name
 * so that expected lists compare only method and arguments, in log order.
 */
package com.norvolin.layoutengine;

import android.graphics.*;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.dalnozo.logger.EngineLog;
import com.solnezo.healthconnected.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Proxy;
import java.util.*;

import static android.content.pm.ActivityInfo.*;
import static android.text.InputType.*;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static com.norvolin.layoutengine.LayoutEngineView.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LayoutEngineViewTest
{
	private ActivityController<HealthActivity> controller;
	private HealthActivity act;
	private LayoutEngineView view;
	private EditText edit;

	@Before
	public void setUp()
	{
		System.setProperty("health.GetNativeCallback", "77");
		controller = HealthLauncher.launch();
		act = controller.get();
		view = act.findViewById(R.id.main);
		edit = act.findViewById(R.id.edittext);
		// Launch-time calls are cleared so each test sees only its own.
		EngineLog.clear();
	}

	@After
	public void tearDown()
	{
		System.clearProperty("health.GetNativeCallback");
	}

	private static List<String> calls(String... prefixes)
	{
		List<String> found = new ArrayList<>();
		// A line matching several prefixes is added once per match; the text up to the first dot
		// is removed, so "LayoutEngineView.Mouse(77, 0, 10, 20)" becomes "Mouse(77, 0, 10, 20)".
		for(String line : EngineLog.lines())
			for(String prefix : prefixes)
				if(line.startsWith(prefix))
					found.add(line.substring(line.indexOf('.') + 1));
		return found;
	}

	private void touch(int action, int x, int y)
	{
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private boolean startEditing(String value, int flags, int align, int maxLength)
	{
		// The edit box spans 10,20 to 110,50, which editingTypingAndDone expects as 100x30 at
		// 10,20; the text is red at size 24.
		return view.StartEditing(10, 20, 110, 50, value, Color.RED, 24, flags, align, maxLength);
	}

	@Test
	public void surfaceChangeAndLoss()
	{
		Surface surface = new Surface(new SurfaceTexture(0));
		// Every method of this holder answers with the one surface.
		SurfaceHolder holder = (SurfaceHolder)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SurfaceHolder.class},
				(proxy, method, args) -> surface);
		for(SurfaceHolder.Callback callback : ((ShadowSurfaceView)Shadow.extract(view)).getFakeSurfaceHolder().getCallbacks())
		{
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 300, 400);
			callback.surfaceDestroyed(holder);
		}
		DisplayMetrics dm = act.getResources().getDisplayMetrics();
		// A surface change first reports the display size, then the surface with its size;
		// destroying it reports a null surface with zeros.
		assertEquals(Arrays.asList("SetDisplayResolution(77, " + dm.widthPixels + ", " + dm.heightPixels + ")",
				"SetScreenSurface(77, com.solnezo.healthconnected.HealthView, android.view.Surface, 1, 300, 400)",
				"SetScreenSurface(77, com.solnezo.healthconnected.HealthView, null, 0, 0, 0)"), calls("LayoutEngineView.Set"));
	}

	@Test
	public void touches()
	{
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		touch(MotionEvent.ACTION_MOVE, 15, 25);
		touch(MotionEvent.ACTION_UP, 16, 26);
		// The logged action is the raw MotionEvent action: down 0, move 2, up 1.
		assertEquals(Arrays.asList("Mouse(77, 0, 10, 20)", "Mouse(77, 2, 15, 25)", "Mouse(77, 1, 16, 26)"), calls("LayoutEngineView.Mouse("));
	}

	@Test
	public void editingTypingAndDone()
	{
		assertTrue(startEditing("12", ECO_NUMBER, CAF_HIX | CAF_CY, 4));
		assertEquals(View.VISIBLE, edit.getVisibility());
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)edit.getLayoutParams();
		assertEquals("100x30 at 10,20", lp.width + "x" + lp.height + " at " + lp.leftMargin + "," + lp.topMargin);
		assertEquals("12", edit.getText().toString());
		assertEquals(Color.RED, edit.getCurrentTextColor());
		assertEquals(24f, edit.getTextSize(), 0f);
		assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, edit.getGravity());
		assertEquals(TYPE_CLASS_NUMBER, edit.getInputType());
		// maxLength installs a length filter as the first filter.
		assertEquals(4, ((InputFilter.LengthFilter)edit.getFilters()[0]).getMax());
		// A second start while an edit is open is refused, and the open edit is kept.
		assertFalse(startEditing("x", 0, 0, 0));
		// The filter keeps four characters, so "12" plus "345" becomes "1234".
		edit.append("345");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(View.GONE, edit.getVisibility());
		List<String> sent = calls("LayoutEngineView.SetText(");
		assertEquals("SetText(77, 12, false)", sent.get(0));
		// Each change is sent with false, and Done sends the text once more with true and hides
		// the editor.
		assertEquals(Arrays.asList("SetText(77, 1234, false)", "SetText(77, 1234, true)"), sent.subList(sent.size() - 2, sent.size()));
		// Once Done has closed the edit, a new one can start, and text containing a space is kept
		// as given.
		assertTrue(startEditing("Anna Maria", 0, 0, 0));
		assertEquals("Anna Maria", edit.getText().toString());
	}

	@Test
	public void editFlags()
	{
		startEditing("", ECO_SECURE | ECO_EMAIL | ECO_PERSON_NAME | ECO_MULTILINE, CAF_LOX | CAF_LOY, 0);
		// The flags combine: secure gives the password variation, and each other option adds its
		// own class, variation or flag.
		assertEquals(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD | TYPE_TEXT_VARIATION_EMAIL_ADDRESS | TYPE_TEXT_FLAG_CAP_WORDS | TYPE_TEXT_FLAG_MULTI_LINE,
				edit.getInputType());
		// CAF_LOX | CAF_LOY aligns left and top; CAF_CX | CAF_HIY below gives horizontal centre
		// and bottom.
		assertEquals(Gravity.LEFT | Gravity.TOP, edit.getGravity());
		view.FinishEditing(false);
		startEditing("", ECO_DECIMAL | ECO_SIGNED, CAF_CX | CAF_HIY, 0);
		assertEquals(TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL | TYPE_NUMBER_FLAG_SIGNED, edit.getInputType());
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, edit.getGravity());
		view.FinishEditing(false);
		startEditing("12", ECO_SECURE | ECO_NUMBER, 0, 4);
		assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
		// Text committed through the input connection goes after the existing "12"; the query also
		// catches any 3412 line, so a single 1234 commit shows the cursor sat at the end.
		edit.onCreateInputConnection(new EditorInfo()).commitText("34", 1);
		view.FinishEditing(false);
		assertEquals(Collections.singletonList("SetText(77, 1234, true)"), calls("LayoutEngineView.SetText(77, 1234, true)", "LayoutEngineView.SetText(77, 3412"));
		startEditing("12", ECO_READONLY | ECO_NUMBER, 0, 0);
		// A read-only editor ignores typed keys.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
		assertEquals("12", edit.getText().toString());
	}

	@Test
	public void editCommittedByBackTouchAndPause()
	{
		startEditing("a", 0, 0, 0);
		act.onBackPressed();
		// Back while editing commits the text without finishing the activity; OnBack is in the
		// query below but not in the expected list, so the engine never receives it.
		assertFalse(act.isFinishing());
		startEditing("b", 0, 0, 0);
		// A touch commits the open edit before its Mouse call is sent.
		touch(MotionEvent.ACTION_DOWN, 5, 6);
		startEditing("c", 0, 0, 0);
		// Pausing commits the edit before OnDeactivated.
		controller.pause();
		List<String> sent = calls("LayoutEngineView.SetText(77, a, true)", "LayoutEngineView.SetText(77, b, true)", "LayoutEngineView.Mouse",
				"LayoutEngineView.SetText(77, c, true)", "LayoutEngineActivity.OnDeactivated", "LayoutEngineActivity.OnBack");
		assertEquals(Arrays.asList("SetText(77, a, true)", "SetText(77, b, true)", "Mouse(77, 0, 5, 6)", "SetText(77, c, true)", "OnDeactivated(77)"), sent);
	}

	@Test
	public void fullscreenAndOrientation()
	{
		LayoutEngineActivity base = act;
		base.setFullscreen(true);
		assertEquals(FLAG_FULLSCREEN, act.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
		base.setFullscreen(false);
		assertEquals(0, act.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
		base.setScreenOrientation(LayoutEngineActivity.ORF_LANDSCAPE);
		// The call with 7 leaves the landscape request in place.
		base.setScreenOrientation(7);
		assertEquals(SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
		base.setScreenOrientation(LayoutEngineActivity.ORF_PORTRAIT);
		assertEquals(SCREEN_ORIENTATION_PORTRAIT, act.getRequestedOrientation());
		// ORF_ANY maps to an unspecified orientation.
		base.setScreenOrientation(LayoutEngineActivity.ORF_ANY);
		assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, act.getRequestedOrientation());
	}
}
