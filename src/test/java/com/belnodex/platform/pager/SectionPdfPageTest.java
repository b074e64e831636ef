package com.belnodex.platform.pager;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.fragment.pager.PagerFragmentFactory;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.storage2.LocalPageLoader;
import com.lansano.config.SdkTestSupport;
import com.lansano.pdf.view2.PdfFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import it.rcs.oggi.R;
import it.rcs.verticali.Host;
import it.rcs.verticali.activity.VerticaliDEActivity;
import standin.server.StandInServer;

/** A section's PDF page, behind the licence check, shows in the section pager as the SDK's reader. */
@RunWith(RobolectricTestRunner.class)
public class SectionPdfPageTest {
    private final StandInServer server = new StandInServer();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aPdfPageOfASectionOpensInTheSdkReader() throws Exception {
        server.start();
        SdkTestSupport.reset();
        VerticaliDEActivity activity = Host.openSyncedLauncher();
        SdkTestSupport.behindLicence(activity.getApplication(), server.getBaseUrl());
        // the first page of "home" is a PDF page, stored where the page engine puts it
        SectionDto home = PlatformState.getInstance().getSectionByKey("home");
        PageDto page = home.getPages().get(0);
        Field type = PageDto.class.getDeclaredField("type");
        type.setAccessible(true);
        type.set(page, AppConstants.SectionKind.pdf);
        LocalPageLoader loader = new LocalPageLoader(activity);
        File pdf = loader.getNamedPageFile(home, page, loader.getPageFileName(page, PlatformState.getInstance().getPdeip()));
        StringBuilder b = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Pages /Kids [2 0 R 3 0 R] /Count 2 >> endobj\n");
        for (int i = 2; i <= 3; i++) {
            b.append(i).append(" 0 obj << /Type /Page /Parent 1 0 R /MediaBox [0 0 200 300] >> endobj\n");
        }
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write(b.append("%%EOF\n").toString().getBytes("ISO-8859-1"));
        }

        Host.completeSection(activity, home);
        Host.waitFor(() -> readerPager(activity) != null && readerPager(activity).getAdapter() != null);
        assertEquals(2, readerPager(activity).getAdapter().getCount());
        assertEquals(0, readerPager(activity).getCurrentItem());
    }

    private static ViewPager readerPager(VerticaliDEActivity activity) {
        Fragment section = activity.getSupportFragmentManager().findFragmentByTag(PagerFragmentFactory.TAG);
        if (section == null || section.getView() == null) return null;
        ViewPager pager = (ViewPager) section.getView().findViewById(R.id.pager);
        Fragment first = ((SectionPagerAdapter) pager.getAdapter()).getFragment(0);
        if (!(first instanceof PdfFragment) || first.getView() == null) return null;
        return (ViewPager) ((ViewGroup) first.getView()).getChildAt(0);
    }
}
