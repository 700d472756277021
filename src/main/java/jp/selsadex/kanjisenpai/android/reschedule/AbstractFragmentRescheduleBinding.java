/*
 * Holds the typed binding for the reschedule layout. It keeps the twelve input fields and buttons
 * as public final references, plus the fragment and view model the layout binds to, and it offers
 * static inflate helpers. The constructor receives every view with an id from the layout, but it
 * only stores the inputs and buttons. The labels, text input layouts, icons and container are
 * passed in and then dropped. A subclass implements setFragment and setViewModel, reads the two
 * protected fields when it rebinds or handles a click, and fills the public fields through this
 * constructor.
 */
package jp.selsadex.kanjisenpai.android.reschedule;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import jp.selsadex.kanjisenpai.android.R;
import jp.selsadex.kanjisenpai.fragment.RescheduleFragment;
import jp.selsadex.kanjisenpai.fragment.RescheduleViewModel;

public abstract class AbstractFragmentRescheduleBinding extends ViewDataBinding {
  /**
   * Read by the implementing subclass when a save or cancel click arrives. It stays null until
   * setFragment is called, and a click in that state does nothing.
   */
  protected RescheduleFragment mFragment;

  /**
   * Source of the values shown in the inputs and target of the edits written back. While it is
   * null, the subclass shows zero values and drops edits.
   */
  protected RescheduleViewModel mViewModel;

  @NonNull
  public final TextInputEditText firstIntervalInput;

  @NonNull
  public final TextInputEditText secondIntervalInput;

  @NonNull
  public final TextInputEditText thirdIntervalInput;

  @NonNull
  public final TextInputEditText fourthIntervalInput;

  @NonNull
  public final TextInputEditText fifthIntervalInput;

  @NonNull
  public final TextInputEditText sixthIntervalInput;

  @NonNull
  public final TextInputEditText seventhIntervalInput;

  @NonNull
  public final TextInputEditText sessionDurationInput;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final MaterialButton cancelButton;

  @NonNull
  public final TextInputEditText reviewsPerSessionInput;

  @NonNull
  public final TextInputEditText historyDaysInput;

  /**
   * The argument order must match the casts in the subclass constructor, which takes each view
   * from a fixed slot of the mapped bindings array. _localFieldCount is how many observable fields
   * the subclass tracks, and the implementation passes 0. The views that are not assigned below
   * are accepted only so the two signatures line up.
   */
  protected AbstractFragmentRescheduleBinding(Object _bindingComponent, View _root,
      int _localFieldCount, @NonNull TextView desiredDistributionLabel,
      @NonNull TextView desiredResultLabel, @NonNull TextInputEditText firstIntervalInput,
      @NonNull TextInputEditText secondIntervalInput, @NonNull TextInputEditText thirdIntervalInput,
      @NonNull TextInputEditText fourthIntervalInput, @NonNull TextInputEditText fifthIntervalInput,
      @NonNull TextInputLayout distributionLearningLayout,
      @NonNull TextInputEditText sixthIntervalInput,
      @NonNull TextInputLayout distributionNewLayout,
      @NonNull TextInputEditText seventhIntervalInput,
      @NonNull TextInputLayout distributionReviewLayout,
      @NonNull TextInputEditText sessionDurationInput, @NonNull TextInputLayout historyDaysLayout,
      @NonNull MaterialButton saveButton, @NonNull MaterialButton cancelButton,
      @NonNull ConstraintLayout rescheduleFragmentLayout,
      @NonNull TextInputLayout resultAgainLayout, @NonNull TextInputLayout resultEasyLayout,
      @NonNull TextInputLayout resultGoodLayout, @NonNull TextInputLayout resultHardLayout,
      @NonNull TextInputEditText reviewsPerSessionInput,
      @NonNull TextInputLayout reviewsPerSessionLayout,
      @NonNull TextInputEditText historyDaysInput, @NonNull TextInputLayout sessionDurationLayout,
      @NonNull ImageView step1Icon, @NonNull TextView step1Text, @NonNull ImageView step2Icon,
      @NonNull ImageView step4Icon, @NonNull TextView textView11) {
    super(_bindingComponent, _root, _localFieldCount);
    this.firstIntervalInput = firstIntervalInput;
    this.secondIntervalInput = secondIntervalInput;
    this.thirdIntervalInput = thirdIntervalInput;
    this.fourthIntervalInput = fourthIntervalInput;
    this.fifthIntervalInput = fifthIntervalInput;
    this.sixthIntervalInput = sixthIntervalInput;
    this.seventhIntervalInput = seventhIntervalInput;
    this.sessionDurationInput = sessionDurationInput;
    this.saveButton = saveButton;
    this.cancelButton = cancelButton;
    this.reviewsPerSessionInput = reviewsPerSessionInput;
    this.historyDaysInput = historyDaysInput;
  }

  @NonNull
  public static AbstractFragmentRescheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the app-wide default binding component, which is null when none has been set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AbstractFragmentRescheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and asks the registered mappers for its binding, so for
    // this layout the result is the reschedule implementation. A wrong root tag throws inside the
    // mapper before this cast is reached.
    return (AbstractFragmentRescheduleBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_reschedule, root, attachToRoot, component);
  }

  /**
   * Implementations store the fragment and schedule a rebind. The fragment then receives the save
   * and cancel button actions.
   */
  public abstract void setFragment(@Nullable RescheduleFragment fragment);

  /**
   * Implementations store the view model and schedule a rebind that refills every input from it.
   */
  public abstract void setViewModel(@Nullable RescheduleViewModel viewModel);
}
