import static org.junit.Assert.assertEquals;

import javax.swing.JSlider;

import org.junit.Test;

public class EncoderTabTest {

    @Test
    public void slidersFitTheGainsAndUpdateTheUnit() throws Exception {
        mount unit = Harness.selectUnit();
        Harness.showTab("Encoder");
        JSlider ra = (JSlider) Harness.get(encoderTab.class, "RAbar");
        JSlider dec = (JSlider) Harness.get(encoderTab.class, "DECbar");
        assertEquals(0, ra.getValue());
        assertEquals(2, dec.getValue());
        Harness.onEdt(() -> { ra.setValue(2); dec.setValue(0); });
        Harness.click(encoderTab.class, "updateBut");
        assertEquals("20#40#", unit.GetResponse("$RA#$DA#"));
    }
}
