import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Stand-in for the browser engine's controller, which is not part of this project. It loads the
 * page of the chosen server (Browser.Handler[1]) once over HTTP and shows its body as text.
 */
public class C extends TimerTask implements CommandListener {
    /** The page last loaded. */
    public static byte[] I_12;

    /** The controller's timer. */
    public Timer Code_18;

    Form form;

    public C() {
        Browser.controller = this;
        form = new Form(Browser.Handler[1]);
        form.addCommand(new Command("退出", Command.EXIT, 1));
        form.setCommandListener(this);
        Browser.display.setCurrent(form);
        Code_18 = new Timer();
        Code_18.schedule(this, 0);
    }

    /** Loads the page, then shows its body, or the error. */
    public void run() {
        I.bf = true;
        try {
            I.connection = (HttpConnection) Connector.open(Browser.Handler[1]);
            I.aV_2 = I.connection.getResponseCode();
            InputStream in = I.connection.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1)
                body.write(b);
            in.close();
            I_12 = body.toByteArray();
            form.append(new String(I_12));
        } catch (Exception e) {
            form.append(e.toString());
        }
        I.bf = false;
    }

    public void commandAction(Command c, Displayable d) {
        Browser.exitApp();
    }
}
