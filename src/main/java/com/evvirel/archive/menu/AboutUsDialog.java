/*
 * Shows a title-less about popup from the about_popup layout: a long scrollable description, a
 * site label, and five controls that close the dialog, open the app's store page, open two web
 * pages or start a prefilled support email. Create it only through newInstance, because every
 * handler that starts an activity or reads resources uses the Context it stores in a static field
 * shared by all instances.
 */
package com.evvirel.archive.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solteto.NstyleMan.R;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.DeviceUtils;
import com.evvirel.utils.MyApp;

public class AboutUsDialog extends DialogFragment {

    /**
     * Set only by newInstance and read by the store, feedback and link handlers, so a click before
     * newInstance has run would find it null.
     */
    private static Context mContext;

	public static AboutUsDialog newInstance(Context context) {
		AboutUsDialog d = new AboutUsDialog();
        mContext = context;
		return d;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);
	    // The no-title feature must be requested before content is attached to the window, which
	    // DialogFragment does only after this method returns.
	    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflated without attaching to the container, since DialogFragment places the returned
	    // view into the dialog itself.
	    View v = inflater.inflate(R.layout.about_popup, container, false);
        bindUI(v);
	    return v;
	}

    private void bindUI(View v){
        // Both labels are searched inside the about section, while the buttons below are looked up
        // from the root view.
        View aboutView = v.findViewById(R.id.about);

        TextView tvAbout = (TextView) aboutView.findViewById(R.id.tvAboutText);
        tvAbout.setText("ИЗДАТЕЛЬСКИЙ ДОМ «СЕВЕРНАЯ ЛИНИЯ» – отечественный проект, созданный в 2004 году и на сегодняшний день выпускающий помимо n\u2011Style MAN ещё 3 журнала: n\u2011Style, «Москва – Тель-Авив» и «УездЪ».\n" +
                " Журнал n-Style MAN – ежемесячный «умный» глянец для мужчин. Культовый журнал о деловой, культурной и светской жизни. Свыше 100 полос историй банкиров, музыкантов, политиков, бизнесменов, дизайнеров и звездных актеров. Все они – персоны n-Style MAN\n" +
                "Что мы знаем о самых известных, успешных и сильных мужчинах страны? Государственные деятели, спортсмены, ученые, самые богатые и щедрые меценаты, обладающие многомиллиардным состоянием. Кто они? Как они пришли к такому успеху? Кто стоит за их плечами? Много вопросов возникает при мыслях об этой теме. На страницах n-Style MAN вы найдете живые эмоции, опыт, истории успеха, неподдельные чувства и переживания современников, имена которых у всех на слуху только в связке со словом «самый».\n" +
                "Также актуальные модные тенденции в одежде и аксессуарах в каждом номере: мужские тренды, Fashion Must Have. Постоянная рубрика о тенденциях истории, культуры и мирового наследия цивилизации. Превосходные курорты, удивительные уголки планеты, маршруты и открытия. Вся планета для наших читателей в рубрике Фотопроект. И, конечно, в каждом номере – самые яркие и знаковые события светской жизни.");
        // The description is longer than the label, so a scrolling movement method lets it scroll
        // inside the TextView's own bounds.
        tvAbout.setMovementMethod(new ScrollingMovementMethod());

        TextView tvClientSite = (TextView) aboutView.findViewById(R.id.tvMemberSite);
        tvClientSite.setText("http://www.magazine-site.example");
        tvClientSite.setMovementMethod(new ScrollingMovementMethod());

        Button btnHide = (Button) v.findViewById(R.id.btnClose);
        btnHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        Button btnLike = (Button) v.findViewById(R.id.btnLike);
        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAndroidMarket();
            }
        });
        LinearLayout aboutLink = (LinearLayout) v.findViewById(R.id.btnAboutLink);
        aboutLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAboutLink();
            }
        });
        LinearLayout aboutQuazar = (LinearLayout) v.findViewById(R.id.btnAbouQuazarLink);
        aboutQuazar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aboutQuazarLink();
            }
        });
        // A failure to read the package version is only logged, so the tap then opens nothing.
        Button btnFeedback = (Button) v.findViewById(R.id.btnFeedback);
        btnFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    try {
                        openFeedBack();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.toString();Log.d("FeedBack fail", e.toString());
                    }
            }
        });

    }
    /**
     * Builds the Google Play details URL from the application context's package name, so a package
     * a.b ends the URL with id=a.b, and opens it through the stored Context.
     */
    private void openAndroidMarket() {
        String urlAppInMarket = "http://play.google.com/store/apps/details?id="
                + MyApp.getContext().getPackageName();
        Log.d("MyLog AboutUs", urlAppInMarket);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAppInMarket));
        mContext.startActivity(browserIntent);
    }
    /**
     * getPackageInfo throws NameNotFoundException when the stored Context's package cannot be
     * read, and the caller in bindUI catches it.
     */
    private void openFeedBack() throws PackageManager.NameNotFoundException {
        CharSequence txt;
        String s;
        Resources appR = mContext.getResources();
        txt = appR.getText(appR.getIdentifier("app_name", "string", mContext.getPackageName()));
        s=txt+"";
        String appversion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // The @pub, @name and @version placeholders in support_subject become the publication id,
        // the fixed magazine title and the versionName read above. A placeholder missing from the
        // string is left as it is.
        String subject = getString(R.string.support_subject)
                .replace("@pub", Dependence.PUB_ID)
                .replace("@name", "n-Style MAN")
                .replace("@version", appversion);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.support_mail) });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.support_text)
                .replace("@device", DeviceUtils.getDeviceName()));
        // Unlike the other handlers, this uses the fragment's own startActivity and getString,
        // which need the fragment attached.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.btn_feedback)));
    }
    public void onClickAboutLink(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.magazine-site.example"));
        mContext.startActivity(browserIntent);
    }
    public void aboutQuazarLink(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+getString(R.string.quazar_site)));
        mContext.startActivity(browserIntent);
    }
}
