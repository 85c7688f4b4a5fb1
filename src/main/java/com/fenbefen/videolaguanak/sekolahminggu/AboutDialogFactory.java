package com.fenbefen.videolaguanak.sekolahminggu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

/**
 * Has only static members; callers get a finished dialog and show or dismiss it themselves.
 */
final class AboutDialogFactory {
    // Create a new about dialog using the supplied context as the Dialog context by creating a context wrapper
    // supporting the AboutDialog theme.
    static AlertDialog createAboutDialog(Context context) {
        // Create dialog title
        CharSequence title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));

        // Create context for theme
        Context dialogContext = new ContextThemeWrapper(context, R.style.AboutDialog);

        // Inflate dialog layout
        View v = View.inflate(dialogContext, R.layout.about_dialog, null);

        // Set app version
        TextView appVersion = (TextView) v.findViewById(R.id.app_version);
        // The formatted version string goes through Html.fromHtml, so the string resource may
        // carry markup; if the package lookup fails, the version part is left blank.
        if (appVersion != null) {
            String html = context.getString(R.string.about_dialog_app_version, getAppVersion(context));
            appVersion.setText(Html.fromHtml(html));
        }

        // Set developer name
        TextView appDeveloper = (TextView) v.findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // The developer name is wrapped in bold tags before formatting, and the view is made
            // visible here, so the layout may declare it hidden.
            String html = context.getString(R.string.about_dialog_developed_by, "<b>" + "Brightleaf Studio" + "</b>");
            appDeveloper.setText(Html.fromHtml(html));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = (TextView) v.findViewById(R.id.build_version);
        if (buildVersion != null) {
            String text = context.getString(R.string.about_dialog_build_version, "4.6.2/336");
            buildVersion.setText(text);
        }

        TextView copyright = (TextView) v.findViewById(R.id.copyright);
        if (copyright != null) {
            String text = context.getString(R.string.about_dialog_copyright, "2016");
            copyright.setText(text);
        }

        View separator = v.findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        // This view and the logo, banner and custom-text views below are always hidden, whatever
        // visibility the layout gives them.
        View aboutAndromo = v.findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }

        View andromoLogo = v.findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        View appBanner = v.findViewById(R.id.andromo_banner);
        if (appBanner != null) {
            appBanner.setVisibility(View.GONE);
        }

        TextView customText = (TextView) v.findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }

        // Analytics is initialized each time a dialog is built, and the analytics notice view is
        // then hidden regardless.
        Analytics.initialize();

        View analyticsNotice = v.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        // Create and return dialog
        return new AlertDialog.Builder(dialogContext)
                .setTitle(title)
                .setView(v)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /**
     * Reads versionName for this app's own package; a NameNotFoundException is swallowed and the
     * initial empty string is returned instead.
     */
    private static String getAppVersion(Context context) {
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return appVersion;
    }
}
