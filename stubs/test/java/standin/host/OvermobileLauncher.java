// The host's start of the program: Robolectric stands in for the phone. It starts the House
// stand-in on this machine with one account, points the app at it (the overmobile.house.origin
// setting), installs the keystore stand-in, then launches the activity the manifest names as the
// launcher, under its own Application, as a tap on the icon would. It prints the texts of the
// screen shown and writes a PNG of it (Robolectric's native graphics). Run through Surefire:
//   mvn -B test -Dtest=OvermobileLauncher -Dsurefire.failIfNoSpecifiedTests=false
package standin.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.android.AndroidKeyStoreStandIn;
import standin.house.HouseStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OvermobileLauncher {
    static final String IDENTIFIER = "demo@example.com";
    static final String PASSWORD = "overmobile-demo";

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        try (HouseStandIn house = new HouseStandIn(Duration.ofMinutes(15)).addAccount(IDENTIFIER, PASSWORD, "데모 사용자")) {
            house.start(0);
            System.setProperty("overmobile.house.origin", house.origin());
            AndroidKeyStoreStandIn.install();
            // Robolectric installs the app unsigned; a phone reports the signer of what it installed.
            String packageName = RuntimeEnvironment.getApplication().getPackageName();
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .getInternalMutablePackageInfo(packageName).signatures = new Signature[] {new Signature(new byte[32])};
            System.out.println("House stand-in: " + house.origin() + " (account " + IDENTIFIER + " / " + PASSWORD + ")");

            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(packageName);
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0).get(0);
            Class<? extends Activity> activityClass =
                    (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
            Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
            ShadowLooper.idleMainLooper();

            View root = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            collect(root, texts);
            System.out.println("Screen texts: " + texts);

            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/overmobile-start.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof ViewRootForTest) {
            collect(((ViewRootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode(), texts);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    private static void collect(SemanticsNode node, List<String> texts) {
        List<AnnotatedString> text = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
        if (text != null) for (AnnotatedString part : text) texts.add(part.getText());
        for (SemanticsNode child : node.getChildren()) collect(child, texts);
    }
}
