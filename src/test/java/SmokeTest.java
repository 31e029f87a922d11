import static org.junit.Assert.*;
import org.junit.Test;

public class SmokeTest {
    @Test
    public void boots() throws Exception {
        Phone p = Phone.boot(System.getProperty("dev","org/microemu/device/default/handset.xml"));
        for (int i = 0; i < 30; i++) {
            Thread.sleep(200);
            System.out.println("screen " + p.getInt("screenState") + " progress " + p.getInt("loadProgress") + " frame " + p.getInt("frame"));
        }
    }
}
