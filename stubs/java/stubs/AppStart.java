/*
 * Starts the app on Robolectric, the Android host here: HolesMainActivity is launched from the
 * manifest, with the stand-ins of stubs/ (the bundled asset and the download server, serving the
 * folder named by -Ddownloads, default target/downloads). It prints what the screen shows.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ali.money.shield.holefix.wifidirect.HolesMainActivity;
import com.ali.money.shield.holefix.wifidirect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        File downloads = new File(System.getProperty("downloads", "target/downloads"));
        downloads.mkdirs();
        DownloadServer server = new DownloadServer(downloads);
        server.useAsProxy();

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        HolesMainActivity activity = Robolectric.buildActivity(HolesMainActivity.class, launch).setup().get();
        View banner = activity.findViewById(R.id.top_banner);
        System.out.printf("%s started; banner #%08X%n", activity.getClass().getSimpleName(),
                ((ColorDrawable) banner.getBackground()).getColor());
        print(activity.findViewById(R.id.content_container), "  ");
        server.stop();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + name + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
