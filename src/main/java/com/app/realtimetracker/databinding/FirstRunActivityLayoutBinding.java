/*
 * Holds typed references to the views of the first_run_activity_layout resource, so callers can
 * reach them without doing their own id lookups. Either inflate overload builds the view tree and
 * hands its root to bind. bind finds each required descendant by id in a fixed order and stops at
 * the first one that is absent; otherwise it passes all of them to the private constructor. The
 * resulting object never changes, because every field is final and set once. The root must be a
 * MaterialCardView, and it is exposed both through getRoot and as coordsCard.
 */
package com.app.realtimetracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.realtimetracker.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Implements ViewBinding, whose getRoot returns the top of the inflated tree; the public fields
 * are the named views inside that tree.
 */
public final class FirstRunActivityLayoutBinding implements ViewBinding {
  /**
   * Top-level view of the layout, set from the same cast object that also becomes coordsCard.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final Button agreeButton;

  @NonNull
  public final CheckBox checkPolicy;

  /**
   * Not looked up by id: bind fills it with the root view itself. It is therefore the identical
   * reference that getRoot returns, and a change made through one shows through the other.
   */
  @NonNull
  public final MaterialCardView coordsCard;

  /**
   * A ScrollView; after it, the country and language rows form three parallel triples (country,
   * lang, lang1), each made of a RelativeLayout, an AppCompatSpinner and a TextInputLayout.
   */
  @NonNull
  public final ScrollView countryLangLayout;

  @NonNull
  public final RelativeLayout countryLayout;

  /**
   * Declared as AppCompatSpinner, so the view with this id in the layout must be that class or a
   * subclass; otherwise the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final AppCompatSpinner countrySpinner;

  @NonNull
  public final TextInputLayout countryTextLayout;

  @NonNull
  public final ScrollView descScroll;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView header;

  @NonNull
  public final ImageView headerIcon;

  @NonNull
  public final RelativeLayout headerLayout;

  @NonNull
  public final ImageView helpIcon;

  @NonNull
  public final RelativeLayout lang1Layout;

  @NonNull
  public final AppCompatSpinner lang1Spinner;

  @NonNull
  public final TextInputLayout lang1TextLayout;

  @NonNull
  public final RelativeLayout langLayout;

  @NonNull
  public final AppCompatSpinner langSpinner;

  @NonNull
  public final TextInputLayout langTextLayout;

  @NonNull
  public final Button manualButton;

  @NonNull
  public final ProgressBar progress;

  /**
   * Five parallel groups share one shape: an unnumbered group (setButton, setDesc, setTitle,
   * settingsLayout, titleLayout) and groups numbered 1 to 4. Each group has a Button, two
   * TextViews, a RelativeLayout and a LinearLayout.
   */
  @NonNull
  public final Button set1Button;

  @NonNull
  public final TextView set1Desc;

  @NonNull
  public final TextView set1Title;

  @NonNull
  public final Button set2Button;

  @NonNull
  public final TextView set2Desc;

  @NonNull
  public final TextView set2Title;

  @NonNull
  public final Button set3Button;

  @NonNull
  public final TextView set3Desc;

  @NonNull
  public final TextView set3Title;

  @NonNull
  public final Button set4Button;

  @NonNull
  public final TextView set4Desc;

  @NonNull
  public final TextView set4Title;

  @NonNull
  public final Button setButton;

  @NonNull
  public final TextView setDesc;

  @NonNull
  public final TextView setTitle;

  @NonNull
  public final RelativeLayout settings1Layout;

  @NonNull
  public final RelativeLayout settings2Layout;

  @NonNull
  public final RelativeLayout settings3Layout;

  @NonNull
  public final RelativeLayout settings4Layout;

  @NonNull
  public final RelativeLayout settingsLayout;

  @NonNull
  public final TextView stepTitle;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout title1Layout;

  @NonNull
  public final LinearLayout title2Layout;

  @NonNull
  public final LinearLayout title3Layout;

  @NonNull
  public final LinearLayout title4Layout;

  @NonNull
  public final LinearLayout titleLayout;

  @NonNull
  public final FloatingActionButton upFab;

  @NonNull
  public final WebView webview;

  /**
   * Private, so an instance can only come from bind, either directly or through inflate, and bind
   * passes nothing it has not already checked. The constructor stores the references without
   * checking them again.
   */
  private FirstRunActivityLayoutBinding(@NonNull MaterialCardView rootView,
      @NonNull Button agreeButton, @NonNull CheckBox checkPolicy,
      @NonNull MaterialCardView coordsCard, @NonNull ScrollView countryLangLayout,
      @NonNull RelativeLayout countryLayout, @NonNull AppCompatSpinner countrySpinner,
      @NonNull TextInputLayout countryTextLayout, @NonNull ScrollView descScroll,
      @NonNull TextView description, @NonNull TextView header, @NonNull ImageView headerIcon,
      @NonNull RelativeLayout headerLayout, @NonNull ImageView helpIcon,
      @NonNull RelativeLayout lang1Layout, @NonNull AppCompatSpinner lang1Spinner,
      @NonNull TextInputLayout lang1TextLayout, @NonNull RelativeLayout langLayout,
      @NonNull AppCompatSpinner langSpinner, @NonNull TextInputLayout langTextLayout,
      @NonNull Button manualButton, @NonNull ProgressBar progress, @NonNull Button set1Button,
      @NonNull TextView set1Desc, @NonNull TextView set1Title, @NonNull Button set2Button,
      @NonNull TextView set2Desc, @NonNull TextView set2Title, @NonNull Button set3Button,
      @NonNull TextView set3Desc, @NonNull TextView set3Title, @NonNull Button set4Button,
      @NonNull TextView set4Desc, @NonNull TextView set4Title, @NonNull Button setButton,
      @NonNull TextView setDesc, @NonNull TextView setTitle, @NonNull RelativeLayout settings1Layout,
      @NonNull RelativeLayout settings2Layout, @NonNull RelativeLayout settings3Layout,
      @NonNull RelativeLayout settings4Layout, @NonNull RelativeLayout settingsLayout,
      @NonNull TextView stepTitle, @NonNull TextView title, @NonNull LinearLayout title1Layout,
      @NonNull LinearLayout title2Layout, @NonNull LinearLayout title3Layout,
      @NonNull LinearLayout title4Layout, @NonNull LinearLayout titleLayout,
      @NonNull FloatingActionButton upFab, @NonNull WebView webview) {
    // Plain assignments. The NonNull annotations are checked only by tools, not at run time, so
    // non-null fields depend entirely on the checks in bind.
    this.rootView = rootView;
    this.agreeButton = agreeButton;
    this.checkPolicy = checkPolicy;
    this.coordsCard = coordsCard;
    this.countryLangLayout = countryLangLayout;
    this.countryLayout = countryLayout;
    this.countrySpinner = countrySpinner;
    this.countryTextLayout = countryTextLayout;
    this.descScroll = descScroll;
    this.description = description;
    this.header = header;
    this.headerIcon = headerIcon;
    this.headerLayout = headerLayout;
    this.helpIcon = helpIcon;
    this.lang1Layout = lang1Layout;
    this.lang1Spinner = lang1Spinner;
    this.lang1TextLayout = lang1TextLayout;
    this.langLayout = langLayout;
    this.langSpinner = langSpinner;
    this.langTextLayout = langTextLayout;
    this.manualButton = manualButton;
    this.progress = progress;
    this.set1Button = set1Button;
    this.set1Desc = set1Desc;
    this.set1Title = set1Title;
    this.set2Button = set2Button;
    this.set2Desc = set2Desc;
    this.set2Title = set2Title;
    this.set3Button = set3Button;
    this.set3Desc = set3Desc;
    this.set3Title = set3Title;
    this.set4Button = set4Button;
    this.set4Desc = set4Desc;
    this.set4Title = set4Title;
    this.setButton = setButton;
    this.setDesc = setDesc;
    this.setTitle = setTitle;
    this.settings1Layout = settings1Layout;
    this.settings2Layout = settings2Layout;
    this.settings3Layout = settings3Layout;
    this.settings4Layout = settings4Layout;
    this.settingsLayout = settingsLayout;
    this.stepTitle = stepTitle;
    this.title = title;
    this.title1Layout = title1Layout;
    this.title2Layout = title2Layout;
    this.title3Layout = title3Layout;
    this.title4Layout = title4Layout;
    this.titleLayout = titleLayout;
    this.upFab = upFab;
    this.webview = webview;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    // Returns the same instance on every call; for this layout it is the same object as
    // coordsCard.
    return rootView;
  }

  /**
   * Overload with no parent. The inflater ignores the root's layout parameters from XML and
   * nothing is attached, so the caller must place getRoot into a hierarchy itself.
   */
  @NonNull
  public static FirstRunActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FirstRunActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build LayoutParams for the root
    // from parent. Attaching stays under this method's control, so bind always runs on the bare
    // root view.
    View root = inflater.inflate(R.layout.first_run_activity_layout, parent, false);
    // When attachToParent is true the caller must pass a non-null parent; with a null parent the
    // addView call throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so if a required view is missing and bind throws, the root
    // stays added to parent.
    return bind(root);
  }

  /**
   * Works on any already-inflated instance of this layout, not only one built by inflate. rootView
   * must contain every id looked up below and must itself be a MaterialCardView.
   */
  @NonNull
  public static FirstRunActivityLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labeled block used as a jump target. Each failed lookup breaks out of it, skipping the
    // return, while id still holds the resource id being searched for; the code after the block
    // turns that id into the error message.
    missingId: {
      id = R.id.agree_button;
      // findChildViewById returns null rather than throwing when no view under rootView has this
      // id. A view that exists but has the wrong class fails here instead, with ClassCastException
      // at the assignment.
      Button agreeButton = ViewBindings.findChildViewById(rootView, id);
      if (agreeButton == null) {
        break missingId;
      }

      // Lookups stop at the first absence, so when several views are missing only the earliest in
      // this sequence is reported. For example, with both check_policy and webview absent, the
      // break here fires and the message names check_policy.
      id = R.id.check_policy;
      CheckBox checkPolicy = ViewBindings.findChildViewById(rootView, id);
      if (checkPolicy == null) {
        break missingId;
      }

      // Uses the root itself instead of a lookup, so this entry can never be missing. The cast
      // runs only after agree_button and check_policy were found. A root of another type that also
      // lacks either of those children therefore fails with the NullPointerException below, not
      // with ClassCastException.
      MaterialCardView coordsCard = (MaterialCardView) rootView;

      id = R.id.country_lang_layout;
      ScrollView countryLangLayout = ViewBindings.findChildViewById(rootView, id);
      if (countryLangLayout == null) {
        break missingId;
      }

      id = R.id.country_layout;
      RelativeLayout countryLayout = ViewBindings.findChildViewById(rootView, id);
      if (countryLayout == null) {
        break missingId;
      }

      id = R.id.country_spinner;
      AppCompatSpinner countrySpinner = ViewBindings.findChildViewById(rootView, id);
      if (countrySpinner == null) {
        break missingId;
      }

      id = R.id.country_text_layout;
      TextInputLayout countryTextLayout = ViewBindings.findChildViewById(rootView, id);
      if (countryTextLayout == null) {
        break missingId;
      }

      id = R.id.desc_scroll;
      ScrollView descScroll = ViewBindings.findChildViewById(rootView, id);
      if (descScroll == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.header;
      TextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.header_icon;
      ImageView headerIcon = ViewBindings.findChildViewById(rootView, id);
      if (headerIcon == null) {
        break missingId;
      }

      id = R.id.header_layout;
      RelativeLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.help_icon;
      ImageView helpIcon = ViewBindings.findChildViewById(rootView, id);
      if (helpIcon == null) {
        break missingId;
      }

      id = R.id.lang1_layout;
      RelativeLayout lang1Layout = ViewBindings.findChildViewById(rootView, id);
      if (lang1Layout == null) {
        break missingId;
      }

      id = R.id.lang1_spinner;
      AppCompatSpinner lang1Spinner = ViewBindings.findChildViewById(rootView, id);
      if (lang1Spinner == null) {
        break missingId;
      }

      id = R.id.lang1_text_layout;
      TextInputLayout lang1TextLayout = ViewBindings.findChildViewById(rootView, id);
      if (lang1TextLayout == null) {
        break missingId;
      }

      id = R.id.lang_layout;
      RelativeLayout langLayout = ViewBindings.findChildViewById(rootView, id);
      if (langLayout == null) {
        break missingId;
      }

      id = R.id.lang_spinner;
      AppCompatSpinner langSpinner = ViewBindings.findChildViewById(rootView, id);
      if (langSpinner == null) {
        break missingId;
      }

      id = R.id.lang_text_layout;
      TextInputLayout langTextLayout = ViewBindings.findChildViewById(rootView, id);
      if (langTextLayout == null) {
        break missingId;
      }

      id = R.id.manual_button;
      Button manualButton = ViewBindings.findChildViewById(rootView, id);
      if (manualButton == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.set1_button;
      Button set1Button = ViewBindings.findChildViewById(rootView, id);
      if (set1Button == null) {
        break missingId;
      }

      id = R.id.set1_desc;
      TextView set1Desc = ViewBindings.findChildViewById(rootView, id);
      if (set1Desc == null) {
        break missingId;
      }

      id = R.id.set1_title;
      TextView set1Title = ViewBindings.findChildViewById(rootView, id);
      if (set1Title == null) {
        break missingId;
      }

      id = R.id.set2_button;
      Button set2Button = ViewBindings.findChildViewById(rootView, id);
      if (set2Button == null) {
        break missingId;
      }

      id = R.id.set2_desc;
      TextView set2Desc = ViewBindings.findChildViewById(rootView, id);
      if (set2Desc == null) {
        break missingId;
      }

      id = R.id.set2_title;
      TextView set2Title = ViewBindings.findChildViewById(rootView, id);
      if (set2Title == null) {
        break missingId;
      }

      id = R.id.set3_button;
      Button set3Button = ViewBindings.findChildViewById(rootView, id);
      if (set3Button == null) {
        break missingId;
      }

      id = R.id.set3_desc;
      TextView set3Desc = ViewBindings.findChildViewById(rootView, id);
      if (set3Desc == null) {
        break missingId;
      }

      id = R.id.set3_title;
      TextView set3Title = ViewBindings.findChildViewById(rootView, id);
      if (set3Title == null) {
        break missingId;
      }

      id = R.id.set4_button;
      Button set4Button = ViewBindings.findChildViewById(rootView, id);
      if (set4Button == null) {
        break missingId;
      }

      id = R.id.set4_desc;
      TextView set4Desc = ViewBindings.findChildViewById(rootView, id);
      if (set4Desc == null) {
        break missingId;
      }

      id = R.id.set4_title;
      TextView set4Title = ViewBindings.findChildViewById(rootView, id);
      if (set4Title == null) {
        break missingId;
      }

      id = R.id.set_button;
      Button setButton = ViewBindings.findChildViewById(rootView, id);
      if (setButton == null) {
        break missingId;
      }

      id = R.id.set_desc;
      TextView setDesc = ViewBindings.findChildViewById(rootView, id);
      if (setDesc == null) {
        break missingId;
      }

      id = R.id.set_title;
      TextView setTitle = ViewBindings.findChildViewById(rootView, id);
      if (setTitle == null) {
        break missingId;
      }

      id = R.id.settings1_layout;
      RelativeLayout settings1Layout = ViewBindings.findChildViewById(rootView, id);
      if (settings1Layout == null) {
        break missingId;
      }

      id = R.id.settings2_layout;
      RelativeLayout settings2Layout = ViewBindings.findChildViewById(rootView, id);
      if (settings2Layout == null) {
        break missingId;
      }

      id = R.id.settings3_layout;
      RelativeLayout settings3Layout = ViewBindings.findChildViewById(rootView, id);
      if (settings3Layout == null) {
        break missingId;
      }

      id = R.id.settings4_layout;
      RelativeLayout settings4Layout = ViewBindings.findChildViewById(rootView, id);
      if (settings4Layout == null) {
        break missingId;
      }

      id = R.id.settings_layout;
      RelativeLayout settingsLayout = ViewBindings.findChildViewById(rootView, id);
      if (settingsLayout == null) {
        break missingId;
      }

      id = R.id.step_title;
      TextView stepTitle = ViewBindings.findChildViewById(rootView, id);
      if (stepTitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.title1_layout;
      LinearLayout title1Layout = ViewBindings.findChildViewById(rootView, id);
      if (title1Layout == null) {
        break missingId;
      }

      id = R.id.title2_layout;
      LinearLayout title2Layout = ViewBindings.findChildViewById(rootView, id);
      if (title2Layout == null) {
        break missingId;
      }

      id = R.id.title3_layout;
      LinearLayout title3Layout = ViewBindings.findChildViewById(rootView, id);
      if (title3Layout == null) {
        break missingId;
      }

      id = R.id.title4_layout;
      LinearLayout title4Layout = ViewBindings.findChildViewById(rootView, id);
      if (title4Layout == null) {
        break missingId;
      }

      id = R.id.title_layout;
      LinearLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      id = R.id.up_fab;
      FloatingActionButton upFab = ViewBindings.findChildViewById(rootView, id);
      if (upFab == null) {
        break missingId;
      }

      // Last lookup; getting past it means every looked-up view exists, and the code goes on to
      // the return.
      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // Casts rootView again for the private root field. This cannot fail here, because the
      // identical cast already succeeded for coordsCard, so rootView and coordsCard end up as one
      // object.
      return new FirstRunActivityLayoutBinding((MaterialCardView) rootView, agreeButton, checkPolicy,
          coordsCard, countryLangLayout, countryLayout, countrySpinner, countryTextLayout,
          descScroll, description, header, headerIcon, headerLayout, helpIcon, lang1Layout,
          lang1Spinner, lang1TextLayout, langLayout, langSpinner, langTextLayout, manualButton,
          progress, set1Button, set1Desc, set1Title, set2Button, set2Desc, set2Title, set3Button,
          set3Desc, set3Title, set4Button, set4Desc, set4Title, setButton, setDesc, setTitle,
          settings1Layout, settings2Layout, settings3Layout, settings4Layout, settingsLayout,
          stepTitle, title, title1Layout, title2Layout, title3Layout, title4Layout, titleLayout,
          upFab, webview);
    }
    // Reached only through a break, so id is the id of the first missing view. getResourceName
    // turns it into the package:type/entry form so the message names the view in readable form.
    String missingId = rootView.getResources().getResourceName(id);
    // Failure is reported only by this exception; bind never returns null or a partly filled
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
