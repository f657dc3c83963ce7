/*
 * Shows a server-selection form when the MIDlet starts, keeps the chosen index and five custom
 * server addresses in a record store, and fills the static Handler pair before the controller is
 * started. startApp builds the form and restores saved state through open and read.
 * itemStateChanged keeps the text field and the savedServers slots in step as the selection moves.
 * The OK command runs ChangeOperator, then write, then startController. Record 1 holds the
 * selected index as one byte, and records 2 to 6 hold the custom addresses.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The main class for the MIDP
 */
public class Browser extends MIDlet implements CommandListener, ItemStateListener{
    /**
     * Set by pauseApp so that the next startApp or startController treats the call as a resume and
     * not a fresh start.
     */
    private boolean paused;

    /** Saves the instance of the MIDlet as a static */
    public static Browser instance;

    /**
     * Guards against constructing C a second time while a run is active; destroyApp clears it.
     */
    private static boolean started = false;

    /**
     * True if the application is exiting.
     */
    public static boolean exiting = false;

    /** The instance of the controller. */
    public static C controller;

    /** The display for the MIDlet. */
    public static Display display;

    /** The connection handler for the different protocols. */
    public static String [] Handler;

    
    Form form;
    ChoiceGroup serverChoice;
    TextField customField;
    /**
     * idx is the selection that gets persisted; lastIdx is the previous choice, so its custom text
     * can be saved before the field is overwritten.
     */
    int idx = 0,lastIdx=0;
    RecordStore recordStore;
    Image [] logos;
    String [] savedServers;
    
    
    /** Quits the MIDlet. */
    public static void exitApp() {
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }

    public void pauseApp() {
        paused = true;
    }

    public void startController() {
        instance = this;
        display = Display.getDisplay(this);

        if (paused)
            paused = false;
        else {
            // On a fresh start C is constructed only once, even if startController is called
            // again.
            if (started)
                return;
            started = true;
            new C();
        }
    }

    public void destroyApp(boolean unconditional) {
        exiting = true;

        // These shutdown steps run only when a controller was set; otherwise only the record store
        // is closed.
        if (controller != null) {
            if (I.bf)
                I.aV_2 = -1;
        	
            I.Code(true);

            I.Code("h1", C.I_12);

            if (!I.ak) {
                controller.Code_18.cancel();
            }
        }

        closeRecord();

        // Cleared so a later startController can create the controller again.
        started = false;
    }

    boolean open(){
    	try{
    		recordStore = RecordStore.openRecordStore("HandlerSave", true);
    	}catch (RecordStoreException e) {
    			return false;
    	}
    	return true;
    }
    
    boolean write(){
    	int d,end;
    	byte [] tmp = new byte[1];
    	
    	try{
    		
    		tmp[0] = (byte)idx;
    		
    		// Overwrites the records already present: record 1 gets the idx byte and record d gets
    		// savedServers[d-2].
    		for(d=1;d<=recordStore.getNumRecords();d++){
    			if(d==1)
    				recordStore.setRecord(d, tmp, 0, tmp.length);
    			else{
    				tmp = savedServers[d-2].getBytes();
    				recordStore.setRecord(d, tmp, 0, tmp.length);
    			}
    		}
    		
    		System.out.println(recordStore.getNumRecords());
    		
    		end = recordStore.getNumRecords();
    		// Appends records from the current count up to index 5. On an empty store, d=0 adds
    		// the idx byte as record 1, and d=1..5 add savedServers[0..4] as records 2 to 6. With
    		// six records already present, nothing is added.
    		for(d=end;d<=5;d++){
				if(d==0){
					recordStore.addRecord(tmp, 0, tmp.length);
				}else{
					tmp = savedServers[d-1].getBytes();
					System.out.println("Saving:"+savedServers[d-1]);
					recordStore.addRecord(tmp, 0, tmp.length);
				}
			}
    		
    		System.out.println(recordStore.getNumRecords());
    		
    	}catch(RecordStoreException e){
        	e.printStackTrace();
    		return false;
    	}
    	return true;
    }

    boolean read(){
    	int d;
        byte[] bs;
    	
        // Defaults to 0 when the store is empty, so startApp selects the first entry.
        idx=0;
        try{
    		for(d=1;d<=recordStore.getNumRecords();d++){
    			bs=recordStore.getRecord(d);
    			if(d==1){
    				idx = bs[0];
    			}else{
    				try{
    				// Records 2 to 6 fill savedServers[0..4]. Any exception here is swallowed,
    				// which leaves the default address in that slot.
    				savedServers[d-2] = new String(bs);
    				System.out.println("Loading:"+savedServers[d-2]);
    				}catch(Exception e){}
    			}
    		}
    		
    		System.out.println(recordStore.getNumRecords());   	
    		
    	}catch(RecordStoreException e){
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
    
    void closeRecord(){
        try{
            if(recordStore != null)
                recordStore.closeRecordStore();
        }catch(RecordStoreException e){
    		e.printStackTrace();
        }
    }
    
    /**
     * Builds the server-selection form. Handler gets its values only after OK is chosen.
     * A resume after pauseApp goes to startController and keeps the current screen.
     */
    public void startApp() {
        if (paused) {
            startController();
            return;
        }
        Handler = new String[2];
        int i;
        savedServers = new String[5];
       // Each custom slot starts with this address until read replaces it with stored text.
       for(i=0;i<5;i++)
        savedServers[i] = "http://default-host.example:80";

       recordStore = null;

    	
       //displays choicegroup
       Command ok = new Command("确定", Command.OK, 1);
       Command exit = new Command("退出", Command.EXIT, 2);

       form = new Form("选择免费服务器");
       form.addCommand(ok);
       form.addCommand(exit);
       form.setCommandListener(this);
       form.setItemStateListener(this);

       logos = new Image[6];
       String logoFiles [] = {"../i.png","1.png","1.png","1.png","1.png","1.png"};
       // A logo that fails to load stays null, and the matching choice then shows text only.
       for(i=0;i<logos.length;i++){
    	   try{
    		   logos[i] = Image.createImage("/Logo/" + logoFiles[i]);
    	   }catch(Exception e){continue;}
       }

       serverChoice = new ChoiceGroup("选择服务器:", ChoiceGroup.POPUP);
       serverChoice.append("默认", logos[0]);
       serverChoice.append("proxy-a.example", logos[1]);
       serverChoice.append("proxy-b.example", logos[2]);
       serverChoice.append("proxy-c.example", logos[3]);
       serverChoice.append("proxy-d.example", logos[4]);
       serverChoice.append("proxy-e.example", logos[5]);
       // Entries 6 to 10 are the custom slots and map to savedServers[index-6].
       serverChoice.append("Custom1", logos[0]);
       serverChoice.append("Custom2", logos[0]);
       serverChoice.append("Custom3", logos[0]);
       serverChoice.append("Custom4", logos[0]);
       serverChoice.append("Custom5", logos[0]);
       customField = new TextField("自定义服务器:", "", 100, TextField.UNEDITABLE);

       form.append(serverChoice);
       form.append(customField);
       form.append("microedition.http_proxy:"+System.getProperty("microedition.http_proxy"));
       Display.getDisplay(this).setCurrent(form);
       
       if(open()){
    	   read();
    	   // Guards against a stored byte outside the 11 choices; for example, a stored 12 falls
    	   // back to 0.
    	   if(idx>=serverChoice.size()||idx<0)
    		   idx=0;
    	   serverChoice.setSelectedIndex(idx, true);
    	   // Fires itemStateChanged so the text field shows, and can edit, the saved custom
    	   // address of a restored custom choice.
    	   serverChoice.notifyStateChanged();
       }
       }

        public void ChangeOperator(int x) {
            switch (x) {
              // Only the default choice gives different values: a socket address in Handler[0] and
              // an HTTP address in Handler[1].
              case 0: // Default operator
                Handler[0] = "socket://default-host.example:1080";
                Handler[1] = "http://default-host.example:80";
                break;
              case 1: // proxy-a.example
                Handler[0] = "http://proxy-a.example:80";
                Handler[1] = Handler[0];
                break;
              case 2: // proxy-b.example
                Handler[0] = "http://proxy-b.example:80";
                Handler[1] = Handler[0];
                break;
              case 3: // proxy-c.example
                Handler[0] = "http://proxy-c.example:80";
                Handler[1] = Handler[0];
                break;
              case 4: // proxy-d.example
                Handler[0] = "http://proxy-d.example:80";
                Handler[1] = Handler[0];
                break;
              case 5: // proxy-e.example
                Handler[0] = "http://proxy-e.example";
                Handler[1] = Handler[0];
                break;
              default: // Custom server
                // A custom choice takes the typed text and also stores it for write; for example,
                // x=8 stores it in savedServers[2].
                Handler[0] = customField.getString();
                savedServers[x-6]=Handler[0];
                Handler[1] = Handler[0];
                break;
            }
            idx = x;
          }
        
    public void itemStateChanged(Item item) {
        if (item instanceof ChoiceGroup) {
            int selected = ((ChoiceGroup) item).getSelectedIndex();
            // Before switching, the typed text is stored back into the slot it belongs to; for
            // example, leaving choice 7 saves it to savedServers[1].
            if(lastIdx>5)
           	 savedServers[lastIdx-6] = customField.getString();
           	 // Custom choices make the field editable and load their saved text, while fixed
           	 // servers clear the field and lock it.
           	 if(selected>5){
           		 customField.setConstraints(TextField.ANY);
           		 customField.setString(savedServers[selected-6]);
           	 }else{
           		 customField.setString("");
           		 customField.setConstraints(TextField.UNEDITABLE);                		 
           	 }
            lastIdx = selected;
        }
    }

    public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        if (label == "确定") {
            // Handler is filled and persisted before the form is cleared, so the later read of
            // customField still sees the typed text.
            this.ChangeOperator(serverChoice.getSelectedIndex());
            write();
            serverChoice.deleteAll();
            form.deleteAll();
            form.removeCommand(c);
            this.form.append("请稍候...");
            // Drops the logo images once the form no longer shows them.
            for(int i=0;i<logos.length;i++){
            	logos[i]=null;
            }
            // paused is false here, so this takes the fresh-start path and constructs C.
            startController();
        }else if (label == "退出") {
            this.destroyApp(false);
            this.notifyDestroyed();
        }
    }    
}
