package net.fenvofen.clothing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import net.fenvofen.clothing.Controls.myViewPager;
import net.fenvofen.clothing.Fitting.PgFittingRoom;

import org.junit.Test;

public class PgMainTest extends AppTest {

    @Test
    public void bottomButtonsSwitchTheThreeTabs() {
        openApp();
        myViewPager pager = main.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        int highlight = main.getColor(R.color.FontHighlightColor);

        main.findViewById(R.id.btnUser).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(highlight, ((TextView) main.findViewById(R.id.txtUser)).getCurrentTextColor());

        main.findViewById(R.id.btnModel).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(highlight, ((TextView) main.findViewById(R.id.txtModel)).getCurrentTextColor());

        main.findViewById(R.id.btnDiscovery).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(highlight, ((TextView) main.findViewById(R.id.txtDiscovery)).getCurrentTextColor());

        main.findViewById(R.id.btnFitting).performClick();
        assertEquals(PgFittingRoom.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, pager.getCurrentItem());
    }
}
