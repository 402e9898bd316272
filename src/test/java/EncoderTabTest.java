import static org.junit.Assert.assertEquals;

import javax.swing.JSlider;

import org.junit.Test;

public class EncoderTabTest {

    /** Fits the sliders to the stand-in's gains (RA 60, Dec 10), then sends RA lowest and Dec highest. */
    static String fitAndUpdate(String mask) throws Exception {
        mount unit = Harness.selectUnit("--mask", mask);
        Harness.showTab("Encoder");
        JSlider ra = (JSlider) Harness.get(encoderTab.class, "RAbar");
        JSlider dec = (JSlider) Harness.get(encoderTab.class, "DECbar");
        assertEquals(0, ra.getValue());
        assertEquals(2, dec.getValue());
        Harness.onEdt(() -> { ra.setValue(2); dec.setValue(0); });
        Harness.click(encoderTab.class, "updateBut");
        return unit.GetResponse("$RA#$DA#");
    }

    @Test
    public void slidersFitTheGainsAndUpdateTheUnit() throws Exception {
        // 388 has the encoder bit but no Mach2 bit, so the AP1100 table is used; 420 adds 0x20.
        assertEquals("20#60#", fitAndUpdate("388"));
        assertEquals("20#40#", fitAndUpdate("420"));
    }
}
