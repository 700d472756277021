/*
 * Binds the reschedule form both ways. executeBindings formats the view model's reschedule days,
 * review count, duration and its two float arrays into the text inputs. The inverse listeners
 * parse edited text back into the same fields and array slots. A long of dirty bits records what
 * changed: 0x1 fragment, 0x2 view model, 0x4 full refresh. The setters and invalidateAll set bits
 * and request a rebind, and executeBindings takes and clears the bits under the object lock before
 * it reads anything. Button clicks and edits of the session duration input come back through the
 * two position callback interfaces, which call the fragment or enable the save button.
 */
package jp.selsadex.kanjisenpai.android.reschedule;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import jp.selsadex.kanjisenpai.android.R;
import jp.selsadex.kanjisenpai.android.listeners.PositionClickListener;
import jp.selsadex.kanjisenpai.android.listeners.PositionTextWatcher;
import jp.selsadex.kanjisenpai.fragment.PercentUtils;
import jp.selsadex.kanjisenpai.fragment.RescheduleFragment;
import jp.selsadex.kanjisenpai.fragment.RescheduleViewModel;
import jp.selsadex.kanjisenpai.schedule.RescheduleParams;

public class FragmentRescheduleBindingImpl extends AbstractFragmentRescheduleBinding implements PositionClickListener.PositionClickHandler, PositionTextWatcher.TextChangeCallback  {

    /**
     * There are no included layouts, so sIncludes stays null. sViewsWithIds gives views that carry
     * only an id fixed slots 13 to 30 in the bindings array.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Each slot must match the index cast in the private constructor. For example,
        // reschedule_fragment lands in slot 13, which is passed on as the ConstraintLayout.
        sViewsWithIds.put(R.id.reschedule_fragment, 13);
        sViewsWithIds.put(R.id.step4_icon, 14);
        sViewsWithIds.put(R.id.step2_icon, 15);
        sViewsWithIds.put(R.id.step1_text, 16);
        sViewsWithIds.put(R.id.step1_icon, 17);
        sViewsWithIds.put(R.id.desired_result_label, 18);
        sViewsWithIds.put(R.id.result_easy, 19);
        sViewsWithIds.put(R.id.result_good, 20);
        sViewsWithIds.put(R.id.result_hard, 21);
        sViewsWithIds.put(R.id.result_again, 22);
        sViewsWithIds.put(R.id.distribution_review_layout, 23);
        sViewsWithIds.put(R.id.distribution_learning_layout, 24);
        sViewsWithIds.put(R.id.distribution_new_layout, 25);
        sViewsWithIds.put(R.id.history_days_layout, 26);
        sViewsWithIds.put(R.id.session_duration_layout, 27);
        sViewsWithIds.put(R.id.reviews_per_session_layout, 28);
        sViewsWithIds.put(R.id.desired_distribution_label, 29);
        sViewsWithIds.put(R.id.textView11, 30);
    }
    // views
    @NonNull
    private final ScrollView mboundView0;
    // variables
    @NonNull
    private final View.OnClickListener mCallback2;
    /**
     * The PositionTextWatcher with source id 1. It is attached as the session duration input's
     * on-text-changed hook.
     */
    @Nullable
    private final TextViewBindingAdapter.OnTextChanged mCallback1;
    @NonNull
    private final View.OnClickListener mCallback3;
    // listeners
    private InverseBindingListener firstIntervalWatcher = new InverseBindingListener() {
        // Runs on every edit of the first input. It parses the text with PercentUtils.parseFloat
        // and stores the result through setTo at slot 0 of the array that getAnswerDistribution
        // returns. If the view model or its params are null, the edit is dropped.
        @Override
        public void onChange() {
            // Inverse of viewModel.rescheduleParams.answerDistribution[0]
            String textValue = TextViewBindingAdapter.getTextString(firstIntervalInput);
            RescheduleViewModel viewModel = mViewModel;
            if (viewModel != null) {
                RescheduleParams viewModelRescheduleParams = viewModel.getRescheduleParams();
                if (viewModelRescheduleParams != null) {
                    float[] viewModelRescheduleParamsAnswerDistribution = viewModelRescheduleParams.getAnswerDistribution();
                    PercentUtils.parseFloat(textValue);
                    setTo(viewModelRescheduleParamsAnswerDistribution, 0, PercentUtils.parseFloat(textValue));
                }
            }
        }
    };
    /**
     * Same path as the first input, but it writes answerDistribution slot 2, which is the slot
     * executeBindings shows in the third input.
     */
    private InverseBindingListener thirdIntervalWatcher = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.rescheduleParams.answerDistribution[2]
            String textValue = TextViewBindingAdapter.getTextString(thirdIntervalInput);
            RescheduleViewModel viewModel = mViewModel;
            if (viewModel != null) {
                RescheduleParams viewModelRescheduleParams = viewModel.getRescheduleParams();
                if (viewModelRescheduleParams != null) {
                    float[] viewModelRescheduleParamsAnswerDistribution = viewModelRescheduleParams.getAnswerDistribution();
                    PercentUtils.parseFloat(textValue);
                    setTo(viewModelRescheduleParamsAnswerDistribution, 2, PercentUtils.parseFloat(textValue));
                }
            }
        }
    };
    /**
     * The fourth input writes answerDistribution slot 1, not slot 3. executeBindings fills the
     * fourth input from slot 1, so display and edit use the same slot.
     */
    private InverseBindingListener fourthIntervalWatcher = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.rescheduleParams.answerDistribution[1]
            String textValue = TextViewBindingAdapter.getTextString(fourthIntervalInput);
            RescheduleViewModel viewModel = mViewModel;
            if (viewModel != null) {
                RescheduleParams viewModelRescheduleParams = viewModel.getRescheduleParams();
                if (viewModelRescheduleParams != null) {
                    float[] viewModelRescheduleParamsAnswerDistribution = viewModelRescheduleParams.getAnswerDistribution();
                    PercentUtils.parseFloat(textValue);
                    setTo(viewModelRescheduleParamsAnswerDistribution, 1, PercentUtils.parseFloat(textValue));
                }
            }
        }
    };
    /**
     * The fifth input uses phaseDistribution slot 1, both when shown and when edited.
     */
    private InverseBindingListener fifthIntervalWatcher = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.rescheduleParams.phaseDistribution[1]
            String textValue = TextViewBindingAdapter.getTextString(fifthIntervalInput);
            RescheduleViewModel viewModel = mViewModel;
            if (viewModel != null) {
                RescheduleParams viewModelRescheduleParams = viewModel.getRescheduleParams();
                if (viewModelRescheduleParams != null) {
                    float[] viewModelRescheduleParamsPhaseDistribution = viewModelRescheduleParams.getPhaseDistribution();
                    PercentUtils.parseFloat(textValue);
                    setTo(viewModelRescheduleParamsPhaseDistribution, 1, PercentUtils.parseFloat(textValue));
                }
            }
        }
    };
    /**
     * The sixth input uses phaseDistribution slot 0, which matches the slot executeBindings
     * displays in it.
     */
    private InverseBindingListener sixthIntervalWatcher = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.rescheduleParams.phaseDistribution[0]
            String textValue = TextViewBindingAdapter.getTextString(sixthIntervalInput);
            RescheduleViewModel viewModel = mViewModel;
            if (viewModel != null) {
                RescheduleParams viewModelRescheduleParams = viewModel.getRescheduleParams();
                if (viewModelRescheduleParams != null) {
                    float[] viewModelRescheduleParamsPhaseDistribution = viewModelRescheduleParams.getPhaseDistribution();
                    PercentUtils.parseFloat(textValue);
                    setTo(viewModelRescheduleParamsPhaseDistribution, 0, PercentUtils.parseFloat(textValue));
                }
            }
        }
    };
    /**
     * The seventh input uses phaseDistribution slot 2 both ways.
     */
    private InverseBindingListener seventhIntervalWatcher = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.rescheduleParams.phaseDistribution[2]
            String textValue = TextViewBindingAdapter.getTextString(seventhIntervalInput);
            RescheduleViewModel viewModel = mViewModel;
            if (viewModel != null) {
                RescheduleParams viewModelRescheduleParams = viewModel.getRescheduleParams();
                if (viewModelRescheduleParams != null) {
                    float[] viewModelRescheduleParamsPhaseDistribution = viewModelRescheduleParams.getPhaseDistribution();
                    PercentUtils.parseFloat(textValue);
                    setTo(viewModelRescheduleParamsPhaseDistribution, 2, PercentUtils.parseFloat(textValue));
                }
            }
        }
    };
    /**
     * The session duration input edits the view model's rescheduleDays. The current value is
     * passed to parse as the fallback for text that is not an int, so an empty or non-numeric
     * field leaves rescheduleDays unchanged.
     */
    private InverseBindingListener sessionDurationWatcher = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.rescheduleDays
            String textValue = TextViewBindingAdapter.getTextString(sessionDurationInput);
            RescheduleViewModel viewModel = mViewModel;
            if (viewModel != null) {
                viewModel.setRescheduleDays(parse(textValue, viewModel.getRescheduleDays()));
            }
        }
    };
    /**
     * Writes reviewCount on the params, with the current count as the fallback when the text does
     * not parse. A null view model or null params drops the edit.
     */
    private InverseBindingListener reviewsPerSessionWatcher = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.rescheduleParams.reviewCount
            String textValue = TextViewBindingAdapter.getTextString(reviewsPerSessionInput);
            RescheduleViewModel viewModel = mViewModel;
            if (viewModel != null) {
                RescheduleParams viewModelRescheduleParams = viewModel.getRescheduleParams();
                if (viewModelRescheduleParams != null) {
                    viewModelRescheduleParams.setReviewCount(parse(textValue, viewModelRescheduleParams.getReviewCount()));
                }
            }
        }
    };
    // dirty flag
    private long mDirtyFlags = -1L;

    /**
     * mapBindings walks the inflated tree into a 31-slot array. Slots 0 to 12 hold the views
     * located by binding tags, and slots 13 to 30 come from the id table above.
     */
    public FragmentRescheduleBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 31, sIncludes, sViewsWithIds));
    }
    /**
     * Each slot is cast to the view type expected at that position of the parent constructor. A
     * slot holding a different view type fails here with a ClassCastException while the binding is
     * being built.
     */
    private FragmentRescheduleBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[29]
            , (android.widget.TextView) bindings[18]
            , (com.google.android.material.textfield.TextInputEditText) bindings[4]
            , (com.google.android.material.textfield.TextInputEditText) bindings[1]
            , (com.google.android.material.textfield.TextInputEditText) bindings[2]
            , (com.google.android.material.textfield.TextInputEditText) bindings[3]
            , (com.google.android.material.textfield.TextInputEditText) bindings[6]
            , (com.google.android.material.textfield.TextInputLayout) bindings[24]
            , (com.google.android.material.textfield.TextInputEditText) bindings[7]
            , (com.google.android.material.textfield.TextInputLayout) bindings[25]
            , (com.google.android.material.textfield.TextInputEditText) bindings[5]
            , (com.google.android.material.textfield.TextInputLayout) bindings[23]
            , (com.google.android.material.textfield.TextInputEditText) bindings[8]
            , (com.google.android.material.textfield.TextInputLayout) bindings[26]
            , (com.google.android.material.button.MaterialButton) bindings[9]
            , (com.google.android.material.button.MaterialButton) bindings[10]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[13]
            , (com.google.android.material.textfield.TextInputLayout) bindings[22]
            , (com.google.android.material.textfield.TextInputLayout) bindings[19]
            , (com.google.android.material.textfield.TextInputLayout) bindings[20]
            , (com.google.android.material.textfield.TextInputLayout) bindings[21]
            , (com.google.android.material.textfield.TextInputEditText) bindings[12]
            , (com.google.android.material.textfield.TextInputLayout) bindings[28]
            , (com.google.android.material.textfield.TextInputEditText) bindings[11]
            , (com.google.android.material.textfield.TextInputLayout) bindings[27]
            , (android.widget.ImageView) bindings[17]
            , (android.widget.TextView) bindings[16]
            , (android.widget.ImageView) bindings[15]
            , (android.widget.ImageView) bindings[14]
            , (android.widget.TextView) bindings[30]
            );
        // Binding tags are cleared once the views are mapped, which frees each view's tag. The
        // root instead gets the binding itself through setRootTag.
        this.firstIntervalInput.setTag(null);
        this.secondIntervalInput.setTag(null);
        this.thirdIntervalInput.setTag(null);
        this.fourthIntervalInput.setTag(null);
        this.fifthIntervalInput.setTag(null);
        this.sixthIntervalInput.setTag(null);
        this.seventhIntervalInput.setTag(null);
        this.sessionDurationInput.setTag(null);
        // Slot 0 is the root ScrollView. This class only uses it to clear its tag.
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.saveButton.setTag(null);
        this.cancelButton.setTag(null);
        this.reviewsPerSessionInput.setTag(null);
        this.historyDaysInput.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new PositionClickListener(this, 2);
        mCallback1 = new PositionTextWatcher(this, 1);
        mCallback3 = new PositionClickListener(this, 3);
        // Sets the full-refresh bit, so the first executeBindings fills every input and attaches
        // all listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns the flags rather than ORing them. 0x4 lies inside the 0x6 mask, so a
                // full refresh both rewrites the text and reattaches the listeners.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    /**
     * Reports pending work while any dirty bit is set. executeBindings zeroes the flags, so this
     * returns false right after a rebind.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setFragment(@Nullable RescheduleFragment Fragment) {
        this.mFragment = Fragment;
        synchronized(this) {
            // Bit 0x1 lies outside both masks that executeBindings tests, so changing the fragment
            // rewrites no text. Clicks read mFragment at the moment they happen.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setViewModel(@Nullable RescheduleViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x2 lies inside the 0x6 mask, so the next executeBindings rewrites every input's
            // text from the new view model.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and zeroed under the lock the setters use. A setter that runs
        // during binding sets fresh bits, and the next pass picks them up.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        RescheduleViewModel viewModel = mViewModel;
        String viewModelRescheduleDaysText = null;
        String viewModelRescheduleParamsReviewCountText = null;
        String durationMinutesText = null;
        String phaseDistribution0Text = null;
        String phaseDistribution1Text = null;
        String phaseDistribution2Text = null;
        String answerDistribution0Text = null;
        String answerDistribution1Text = null;
        String answerDistribution2Text = null;
        String answerDistribution3Text = null;

        // Values are computed only when the view model changed or a full refresh is pending. With
        // a null view model or null params, every number stays 0, so the inputs show "0" and
        // formatPercent of 0.
        if ((dirtyFlags & 0x6L) != 0) {
            int viewModelRescheduleDays = 0;
            RescheduleParams viewModelRescheduleParams = null;
            if (viewModel != null) {
                // read viewModel.rescheduleDays
                viewModelRescheduleDays = viewModel.getRescheduleDays();
                // read viewModel.rescheduleParams
                viewModelRescheduleParams = viewModel.getRescheduleParams();
            }
            // Concatenating with a string turns the int into decimal text. For example, 14 becomes
            // "14".
            viewModelRescheduleDaysText = "" + viewModelRescheduleDays;

            int viewModelRescheduleParamsDuration = 0;
            int viewModelRescheduleParamsReviewCount = 0;
            float[] viewModelRescheduleParamsPhaseDistribution = null;
            float[] viewModelRescheduleParamsAnswerDistribution = null;
            if (viewModelRescheduleParams != null) {
                viewModelRescheduleParamsDuration = viewModelRescheduleParams.getDuration();
                viewModelRescheduleParamsReviewCount = viewModelRescheduleParams.getReviewCount();
                viewModelRescheduleParamsPhaseDistribution = viewModelRescheduleParams.getPhaseDistribution();
                viewModelRescheduleParamsAnswerDistribution = viewModelRescheduleParams.getAnswerDistribution();
            }
            // duration is shown in minutes
            int durationMinutes = viewModelRescheduleParamsDuration / 60;
            viewModelRescheduleParamsReviewCountText = "" + viewModelRescheduleParamsReviewCount;

            float phaseDistribution0 = 0.0F;
            float phaseDistribution1 = 0.0F;
            float phaseDistribution2 = 0.0F;
            // getFromArray returns 0 for an index outside the array. A short array therefore shows
            // 0 instead of throwing.
            if (viewModelRescheduleParamsPhaseDistribution != null) {
                phaseDistribution0 = getFromArray(viewModelRescheduleParamsPhaseDistribution, 0);
                phaseDistribution1 = getFromArray(viewModelRescheduleParamsPhaseDistribution, 1);
                phaseDistribution2 = getFromArray(viewModelRescheduleParamsPhaseDistribution, 2);
            }
            float answerDistribution0 = 0.0F;
            float answerDistribution1 = 0.0F;
            float answerDistribution2 = 0.0F;
            float answerDistribution3 = 0.0F;
            // Four answer slots are read, one for each of the first four inputs. Slot 3 is shown
            // in the second input.
            if (viewModelRescheduleParamsAnswerDistribution != null) {
                answerDistribution3 = getFromArray(viewModelRescheduleParamsAnswerDistribution, 3);
                answerDistribution0 = getFromArray(viewModelRescheduleParamsAnswerDistribution, 0);
                answerDistribution1 = getFromArray(viewModelRescheduleParamsAnswerDistribution, 1);
                answerDistribution2 = getFromArray(viewModelRescheduleParamsAnswerDistribution, 2);
            }
            // Duration is divided by 60 with integer division, so 5430 becomes 90 and 59 becomes
            // 0. The result fills historyDaysInput, and no listener in this class writes it back.
            durationMinutesText = String.valueOf(durationMinutes);
            // Each stored float is shown as text from formatPercent. The watchers read the text
            // back through PercentUtils.parseFloat.
            phaseDistribution0Text = PercentUtils.formatPercent(phaseDistribution0);
            phaseDistribution1Text = PercentUtils.formatPercent(phaseDistribution1);
            phaseDistribution2Text = PercentUtils.formatPercent(phaseDistribution2);
            answerDistribution3Text = PercentUtils.formatPercent(answerDistribution3);
            answerDistribution0Text = PercentUtils.formatPercent(answerDistribution0);
            answerDistribution1Text = PercentUtils.formatPercent(answerDistribution1);
            answerDistribution2Text = PercentUtils.formatPercent(answerDistribution2);
        }
        // Text is written only on a view model change or a full refresh, never on a change of the
        // fragment alone.
        if ((dirtyFlags & 0x6L) != 0) {
            // TextViewBindingAdapter.setText leaves the view alone when the content is unchanged.
            // A rebind that changes no value therefore moves no cursor and does not run the
            // inverse listeners.
            TextViewBindingAdapter.setText(this.firstIntervalInput, answerDistribution0Text);
            // The display order differs from the array order. The first input shows answer slot 0,
            // the second slot 3, the third slot 2 and the fourth slot 1. The fifth, sixth and
            // seventh inputs show phase slots 1, 0 and 2.
            TextViewBindingAdapter.setText(this.secondIntervalInput, answerDistribution3Text);
            TextViewBindingAdapter.setText(this.thirdIntervalInput, answerDistribution2Text);
            TextViewBindingAdapter.setText(this.fourthIntervalInput, answerDistribution1Text);
            TextViewBindingAdapter.setText(this.fifthIntervalInput, phaseDistribution1Text);
            TextViewBindingAdapter.setText(this.sixthIntervalInput, phaseDistribution0Text);
            TextViewBindingAdapter.setText(this.seventhIntervalInput, phaseDistribution2Text);
            // sessionDurationInput shows rescheduleDays and reviewsPerSessionInput shows the
            // review count, which matches their inverse listeners.
            TextViewBindingAdapter.setText(this.sessionDurationInput, viewModelRescheduleDaysText);
            TextViewBindingAdapter.setText(this.reviewsPerSessionInput, viewModelRescheduleParamsReviewCountText);
            TextViewBindingAdapter.setText(this.historyDaysInput, durationMinutesText);
        }
        // Listeners are attached only on a full refresh (0x4). A new view model reuses the
        // existing watchers, which read mViewModel each time they run.
        if ((dirtyFlags & 0x4L) != 0) {
            TextViewBindingAdapter.setTextWatcher(this.firstIntervalInput, null, null, null, firstIntervalWatcher);
            TextViewBindingAdapter.setTextWatcher(this.thirdIntervalInput, null, null, null, thirdIntervalWatcher);
            TextViewBindingAdapter.setTextWatcher(this.fourthIntervalInput, null, null, null, fourthIntervalWatcher);
            TextViewBindingAdapter.setTextWatcher(this.fifthIntervalInput, null, null, null, fifthIntervalWatcher);
            TextViewBindingAdapter.setTextWatcher(this.sixthIntervalInput, null, null, null, sixthIntervalWatcher);
            TextViewBindingAdapter.setTextWatcher(this.seventhIntervalInput, null, null, null, seventhIntervalWatcher);
            // The session duration input also gets the position watcher as its on-text-changed
            // hook, so typing there enables the save button.
            TextViewBindingAdapter.setTextWatcher(this.sessionDurationInput, null, mCallback1, null, sessionDurationWatcher);
            // Both buttons use the same handler class. Source ids 2 and 3 decide which fragment
            // method runs.
            this.saveButton.setOnClickListener(mCallback2);
            this.cancelButton.setOnClickListener(mCallback3);
            TextViewBindingAdapter.setTextWatcher(this.reviewsPerSessionInput, null, null, null, reviewsPerSessionWatcher);
        }
    }
    // callback impls
    @Override
    public final void onPositionClick(int sourceId, android.view.View callbackArg_0) {
        // Source 2 comes from the save button and calls prepareReschedule, and source 3 comes from
        // the cancel button and calls launchReschedule. A null fragment turns the click into a
        // no-op, and any other id is ignored.
        if (sourceId == 2)
        {
            RescheduleFragment fragment = mFragment;
            if (fragment != null) {
                fragment.prepareReschedule();
            }
        }
        else if (sourceId == 3)
        {
            RescheduleFragment fragment = mFragment;
            if (fragment != null) {
                fragment.launchReschedule();
            }
        }
    }
    /**
     * The source id and text arguments are not read. Any text change in the session duration input
     * enables the save button.
     */
    @Override
    public final void onPositionTextChanged(int sourceId, java.lang.CharSequence callbackArg_0, int callbackArg_1, int callbackArg_2, int callbackArg_3) {
        if (saveButton != null) {
            saveButton.setEnabled(true);
        }
    }
}
