import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A zh locale reads /strCS and draws its text with the system font. */
public class LocaleIT {

    @Test
    public void zhLocaleUsesTheChineseStringPack() throws Exception {
        Phone p = Phone.boot(Phone.ZH);
        p.toMainMenu();
        assertEquals(0, p.state("isEnglish"));
        assertEquals("Options", p.string(0, 3));
    }
}
