package com.nordevik.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.nordevik.HYSDK_Lite;
import com.nordevik.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IdAuthDialogTest {

    @Test
    public void verificationNeedsNameAndIdAndClosesOnlyWhenTheServerAccepts() throws Exception {
        SdkTestSupport.reset();
        SdkTestSupport.storeUser("800");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HYSDK_Lite.showId(host, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(id(host, "et_name"));
        EditText idNumber = dialog.findViewById(id(host, "et_id"));

        dialog.findViewById(id(host, "btn_ok")).performClick();
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        name.setText("张三");
        dialog.findViewById(id(host, "btn_ok")).performClick();
        assertEquals("请输入身份证", ShadowToast.getTextOfLatestToast());
        assertTrue(StandInServer.hits.isEmpty());

        idNumber.setText("1101051949");
        dialog.findViewById(id(host, "btn_ok")).performClick();
        StandInServer.Hit hit = StandInServer.await("game.example", "/user/user/idauthapi");
        assertEquals("张三", hit.field("extend[name]"));
        assertEquals("800", hit.field("uid"));
        assertTrue(StandInServer.until(() -> "身份信息有误".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(dialog.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the loading dialog

        idNumber.setText("11010519491231002X");
        dialog.findViewById(id(host, "btn_ok")).performClick();
        assertTrue(StandInServer.until(() -> !dialog.isShowing()));
        assertEquals("认证成功", ShadowToast.getTextOfLatestToast());
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
