/*
 * Shows the waiting screen for confirming a phone number by an outgoing call. It builds a vertical
 * column in code: media keyboard, title, message, flexible space, hint and a call button, all tied
 * to ConfirmPhoneCallOutViewModel. The secondary constructor's arguments supply the track id,
 * timeout, call number and polling interval. After a state restore, the values saved from the view
 * model win, and getScreenState merges the two sources. onViewCreated and onActivityStarted start
 * confirmation with that state, and onActivityStopped cancels the view model's jobs.
 */
package one.me.login.confirmcallout

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import one.me.sdk.arch.Widget

import unnamed.AccountScope
import unnamed.AppResources
import unnamed.ArgumentDelegate
import unnamed.CallOutData
import unnamed.ConfirmPhoneCallOutViewModel
import unnamed.HostActivity
import unnamed.InsetsConfig
import unnamed.MediaKeyboardConfig
import unnamed.MediaKeyboardContainer
import unnamed.MediaKeyboardMode
import unnamed.OneMeButton
import unnamed.OneMeButtonSize
import unnamed.OneMeButtonStyle
import unnamed.ProviderWrapper
import unnamed.ResultHolder
import unnamed.ResultListener
import unnamed.ScopeId
import unnamed.ScreenCallback
import unnamed.ScreenClickListener
import unnamed.ScreenDelegate
import unnamed.ScreenDelegates
import unnamed.ScreenFlowCollector
import unnamed.ScreenName
import unnamed.ScreenProvider
import unnamed.ScreenViewJob
import unnamed.TextAppearances
import unnamed.ViewHelpers

/**
 * Авторизация по номеру телефона: экран ожидания звонка на номер авторизации.
 */
class ConfirmPhoneCallOutScreen(
	args: Bundle
) : Widget(args) {

	/**
	 * Packs the six values into the args Bundle. timeOut goes in as Long and pollingInterval as
	 * Int, and the argument delegates read them back with those same boxed types, so the types
	 * must stay matched. The scope id uses a literal key, not a companion constant.
	 */
	constructor(
		trackId: String,
		phone: String,
		timeOut: Long,
		callNumber: String,
		pollingInterval: Int,
		scopeId: ScopeId
	) : this(
		bundleOf(
			Pair(ATTRIBUTE_TRACK_ID, trackId),
			Pair(ATTRIBUTE_PHONE, phone),
			Pair(ATTRIBUTE_TIME_OUT, timeOut),
			Pair(ATTRIBUTE_CALL_NUMBER, callNumber),
			Pair(ATTRIBUTE_POLLING_INTERVAL, pollingInterval),
			Pair("arg_key_scope_id", scopeId)
		)
	)

	/**
	 * The plain keys hold launch arguments, and the restore keys hold values written in
	 * onSaveInstanceState. Phone has no restore key, so it always comes from the launch arguments.
	 */
	companion object {
		private const val ATTRIBUTE_RESTORE_TRACK_ID = "screen:confirm_call_out:restore:track_id"
		private const val ATTRIBUTE_RESTORE_TIME_OUT = "screen:confirm_call_out:restore:time_out"
		private const val ATTRIBUTE_RESTORE_POLLING_INTERVAL = "screen:confirm_call_out:restore:polling_interval"
		private const val ATTRIBUTE_RESTORE_CALL_NUMBER = "screen:confirm_call_out:restore:call_number"
		private const val ATTRIBUTE_TRACK_ID = "screen:confirm_call_out:track_id"
		private const val ATTRIBUTE_PHONE = "screen:confirm_call_out:phone"
		private const val ATTRIBUTE_TIME_OUT = "screen:confirm_call_out:time_out"
		private const val ATTRIBUTE_CALL_NUMBER = "screen:confirm_call_out:call_number"
		private const val ATTRIBUTE_POLLING_INTERVAL = "screen:confirm_call_out:polling_interval"
	}

	/**
	 * Only onRestoreInstanceState sets this, and nothing resets it. While it is null,
	 * getScreenState uses the launch arguments. Once it is set, saved values keep taking
	 * precedence on every later start.
	 */
	private var restoredBundle: Bundle? = null
	private val resultHolder = ResultHolder(19)
	override val screenDelegate: ScreenDelegate = ScreenDelegates.of(this, ScreenName.AUTH_CALL_OUT)
	private val accountScopeHolder = AccountScope(accountScope)
	override val insetsConfig: InsetsConfig = InsetsConfig.DEFAULT
	private val phone: String by ArgumentDelegate(ATTRIBUTE_PHONE, String::class.java)
	private val initialTrackId: String by ArgumentDelegate(ATTRIBUTE_TRACK_ID, String::class.java)
	/**
	 * Long and Int are read with javaObjectType because Bundle values are boxed, so the delegate's
	 * class check needs java.lang.Long and java.lang.Integer.
	 */
	private val initialTimeOut: Long by ArgumentDelegate(ATTRIBUTE_TIME_OUT, Long::class.javaObjectType)
	private val initialCallNumber: String by ArgumentDelegate(ATTRIBUTE_CALL_NUMBER, String::class.java)
	private val initialPollingInterval: Int by ArgumentDelegate(ATTRIBUTE_POLLING_INTERVAL, Int::class.javaObjectType)

	/**
	 * This is a lazy delegate, so the first access creates the view model. That first access is
	 * formatPhone in onCreateView.
	 */
	private val viewModel: ConfirmPhoneCallOutViewModel by createViewModelLazy(
		ConfirmPhoneCallOutViewModel::class.java,
		ProviderWrapper(ScreenProvider(this, 0), 8)
	)

	private val lazyHelper by lazy(LazyThreadSafetyMode.NONE, ScreenProvider(this, 1))

	/**
	 * Each binding looks up its view by id, so these ids must match the ones onCreateView assigns.
	 * The description binding uses R.id.messageTextView.
	 */
	private val titleTextView by viewBinding<TextView>(R.id.titleTextView)

	private val descriptionTextView by viewBinding<TextView>(R.id.messageTextView)

	private val hintTextView by viewBinding<TextView>(R.id.hintTextView)

	private val callButton by viewBinding<OneMeButton>(R.id.callButtonView)

	private val resultListener by lazy(LazyThreadSafetyMode.NONE, ScreenProvider(this, 2))

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup,
		bundle: Bundle?,
	): View {
		val layout = LinearLayout(context)
		layout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
		layout.orientation = LinearLayout.VERTICAL
		layout.gravity = Gravity.CENTER_HORIZONTAL

		// This is added as the first child, so it sits at the top of the column, above the title.
		val mediaKeyboard = MediaKeyboardContainer(layout.context)
		mediaKeyboard.id = R.id.mediaKeyboard
		mediaKeyboard.setMode(MediaKeyboardMode.Compact)
		mediaKeyboard.setConfig(MediaKeyboardConfig(null, ScreenCallback(this, 20)))
		layout.gravity = Gravity.CENTER
		layout.addView(mediaKeyboard)

		val titleView = TextView(layout.context)
		titleView.id = R.id.titleTextView
		// The phone is formatted by the view model and passed as the single format argument of the
		// title string.
		val titleArgs = arrayOf<Any?>(viewModel.formatPhone(phone))
		titleView.text = context.getString(2131822946, *titleArgs.copyOf())
		TextAppearances.applyTo(TextAppearances.titleStyle, titleView)
		val titleParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
		// dp values are turned into pixels as density times dp, rounded. For example, at density
		// 2.75, 24dp gives 66px and 16dp gives 44px.
		titleParams.setMargins(
			(AppResources.get().displayMetrics.density * 24.0f).roundToInt(),
			(AppResources.get().displayMetrics.density * 24.0f).roundToInt(),
			(AppResources.get().displayMetrics.density * 24.0f).roundToInt(),
			0
		)
		titleView.layoutParams = titleParams
		titleView.setPadding(
			(AppResources.get().displayMetrics.density * 16.0f).roundToInt(),
			0,
			(AppResources.get().displayMetrics.density * 16.0f).roundToInt(),
			0
		)
		titleView.gravity = Gravity.CENTER
		layout.addView(titleView)

		val messageView = TextView(layout.context)
		messageView.id = R.id.messageTextView
		// Unlike the title, the message takes no format arguments.
		messageView.text = context.getString(R.string.screen_confirm_phone_call_out_message)
		TextAppearances.applyTo(TextAppearances.bodyStyle, messageView)
		val messageParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
		messageParams.setMargins(
			(AppResources.get().displayMetrics.density * 24.0f).roundToInt(),
			(AppResources.get().displayMetrics.density * 12.0f).roundToInt(),
			(AppResources.get().displayMetrics.density * 24.0f).roundToInt(),
			0
		)
		messageView.layoutParams = messageParams
		messageView.setPadding(
			(AppResources.get().displayMetrics.density * 16.0f).roundToInt(),
			0,
			(AppResources.get().displayMetrics.density * 16.0f).roundToInt(),
			0
		)
		messageView.gravity = Gravity.CENTER
		layout.addView(messageView)

		// Flexible space pushes the hint and the button to the bottom
		val space: View = Space(layout.context)
		// Zero height with weight 1 makes the space's height come entirely from the column's
		// leftover height.
		val spaceParams = LinearLayout.LayoutParams(0, 0)
		spaceParams.weight = 1f
		space.layoutParams = spaceParams
		layout.addView(space)

		// The hint starts with no text, and nothing in onCreateView sets any.
		val hintView = TextView(layout.context)
		hintView.id = R.id.hintTextView
		TextAppearances.applyTo(TextAppearances.hintStyle, hintView)
		val hintParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
		hintParams.setMargins(
			(AppResources.get().displayMetrics.density * 24.0f).roundToInt(),
			0,
			(24.0f * AppResources.get().displayMetrics.density).roundToInt(),
			(AppResources.get().displayMetrics.density * 16.0f).roundToInt()
		)
		hintView.layoutParams = hintParams
		hintView.gravity = Gravity.CENTER
		layout.addView(hintView)

		val button = OneMeButton(layout.context)
		button.id = R.id.callButtonView
		button.setSize(OneMeButtonSize.LARGE)
		button.setStyle(OneMeButtonStyle.PRIMARY)
		val buttonParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
		// The button's side margins are 12dp, half the 24dp used for the text views, so it spans
		// wider. The 16dp bottom margin keeps it off the screen edge.
		buttonParams.setMargins(
			(AppResources.get().displayMetrics.density * 12.0f).roundToInt(),
			0,
			(12.0f * AppResources.get().displayMetrics.density).roundToInt(),
			(16.0f * AppResources.get().displayMetrics.density).roundToInt()
		)
		button.layoutParams = buttonParams
		button.setOnClickListener(ScreenClickListener(this, 23))
		layout.addView(button)

		// The job is bound to the root layout, so its lifetime follows this view hierarchy.
		ViewHelpers.bindJob(ScreenViewJob(this, null, 18), layout)
		return layout
	}

	override fun onViewCreated(view: View) {
		// Each flow passes through flowWithLifecycle at STARTED and is launched in viewLifecycleScope.
		// Collection therefore follows the view's lifecycle and does not outlive the view. The
		// same pattern repeats for the four flows, each with its own collector index.
		viewModel.doneFlow.flowWithLifecycle(viewLifecycleOwner.lifecycle, Lifecycle.State.STARTED)
			.onEach(ScreenFlowCollector(null, this, 0))
			.launchIn(viewLifecycleScope)
		viewModel.isVisibleRetryButtonView.flowWithLifecycle(viewLifecycleOwner.lifecycle, Lifecycle.State.STARTED)
			.onEach(ScreenFlowCollector(null, this, 1))
			.launchIn(viewLifecycleScope)
		viewModel.callNumberFlow.flowWithLifecycle(viewLifecycleOwner.lifecycle, Lifecycle.State.STARTED)
			.onEach(ScreenFlowCollector(null, this, 2))
			.launchIn(viewLifecycleScope)
		viewModel.editableDescriptionTextFlow.flowWithLifecycle(viewLifecycleOwner.lifecycle, Lifecycle.State.STARTED)
			.onEach(ScreenFlowCollector(null, this, 3))
			.launchIn(viewLifecycleScope)

		// This runs after all four collectors are launched. It uses the merged restored-or-initial
		// state.
		val screenState = getScreenState()
		viewModel.startConfirmation(screenState.first, phone, screenState.second)
	}

	/**
	 * Each activity start calls startConfirmation again with the current merged state, so
	 * confirmation resumes after the jobs were cancelled in onActivityStopped.
	 */
	override fun onActivityStarted(activity: Activity) {
		super.onActivityStarted(activity)

		val screenState = getScreenState()
		viewModel.startConfirmation(screenState.first, phone, screenState.second)
	}

	/**
	 * This removes the result listener and cancels the view model's current job. It also cancels
	 * the two jobs held in its delegated properties, read through delegatedProperties[0] and [1].
	 * The safe calls skip any holder that is null.
	 */
	override fun onActivityStopped(activity: Activity) {
		super.onActivityStopped(activity)

		(this.activity as? HostActivity)?.resultListeners?.remove(resultListener as ResultListener)

		viewModel.currentJob()?.cancel(null)
		viewModel.firstJobHolder.getValue(
			viewModel,
			ConfirmPhoneCallOutViewModel.delegatedProperties[0]
		)?.cancel(null)
		viewModel.secondJobHolder.getValue(
			viewModel,
			ConfirmPhoneCallOutViewModel.delegatedProperties[1]
		)?.cancel(null)
	}

	override fun onDestroyView(view: View) {
		super.onDestroyView(view)

		(activity as? HostActivity)?.resultListeners?.remove(resultListener as ResultListener)
	}

	/**
	 * Call data and call number are saved independently, and only when their references are
	 * non-null. A missing key makes getScreenState fall back to the launch argument for that value
	 * alone.
	 */
	override fun onSaveInstanceState(bundle: Bundle) {
		super.onSaveInstanceState(bundle)

		viewModel.callDataRef.get()?.let { callData ->
			bundle.putString(ATTRIBUTE_RESTORE_TRACK_ID, callData.trackId)

			bundle.putLong(ATTRIBUTE_RESTORE_TIME_OUT, callData.timeOut)

			bundle.putInt(ATTRIBUTE_RESTORE_POLLING_INTERVAL, callData.pollingInterval)
		}

		viewModel.callNumberRef.get()?.let { callNumber ->
			bundle.putString(ATTRIBUTE_RESTORE_CALL_NUMBER, callNumber)
		}
	}

	/**
	 * The bundle is kept rather than read here, and getScreenState reads it on each start.
	 */
	override fun onRestoreInstanceState(savedInstanceState: Bundle) {
		super.onRestoreInstanceState(savedInstanceState)

		restoredBundle = savedInstanceState
	}

	// Values saved in onSaveInstanceState take precedence over the initial arguments
	private fun getScreenState(): Pair<CallOutData, String> {
		// getString returns null for a missing key, so the elvis fallback to the launch argument
		// is enough here.
		val trackId = restoredBundle?.getString(ATTRIBUTE_RESTORE_TRACK_ID) ?: initialTrackId

		// containsKey is needed because getLong returns 0 for a missing key. Without the check, a
		// bundle lacking the timeout would yield 0 instead of initialTimeOut. With the check, it
		// becomes null and falls back to the launch value.
		val timeOutMs = restoredBundle?.let { bundle ->
			when (bundle.containsKey(ATTRIBUTE_RESTORE_TIME_OUT)) {
				true -> bundle.getLong(ATTRIBUTE_RESTORE_TIME_OUT)
				else -> null
			}
		} ?: initialTimeOut

		// The same containsKey guard applies here, since getInt also returns 0 for a missing key.
		val pollingInterval = restoredBundle?.let { bundle ->
			when (bundle.containsKey(ATTRIBUTE_RESTORE_POLLING_INTERVAL)) {
				true -> bundle.getInt(ATTRIBUTE_RESTORE_POLLING_INTERVAL)
				else -> null
			}
		} ?: initialPollingInterval

		val callNumber = restoredBundle?.getString(ATTRIBUTE_RESTORE_CALL_NUMBER) ?: initialCallNumber
		// The constructor takes its arguments in the order timeout, track id, polling interval,
		// which differs from the order the values are read above.
		val callData = CallOutData(
			timeOutMs,
			trackId,
			pollingInterval,
		)
		// The first value is the call data and the second is the call number, matching how
		// startConfirmation's callers unpack the pair.
		return Pair(
			callData,
			callNumber
		)
	}
}
