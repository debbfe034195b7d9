/*
 * Connects to a paired Bluetooth relay board and drives its eight relays with newline-terminated
 * text commands of the form "AT+" + operation digit + relay digit + "IW" + code. The user first
 * picks a bonded device whose name starts with a fixed prefix. Its labels and codes are then
 * loaded from two app-private files keyed by the device address, and prepareBluetooth opens an
 * RFCOMM socket, starts the reader thread and sends the startup command. The reader thread turns
 * each received line into a relay bitmask and a fresh eight-character code, which every later
 * command carries. Commands write to outStream, so they only work after a successful
 * prepareBluetooth.
 */
package com.draletro.prog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public class MbxRc1Activity extends Activity {

	/**
	 * Request code for the enable-Bluetooth intent; onActivityResult matches it and rebuilds the
	 * device-selection dialog.
	 */
	private static final int REQUEST_ENABLE_BT = 0;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Set by prepareBluetooth and closed by endBluetooth and onDestroy; closing it also ends the
     * blocking read in the reader thread.
     */
    private BluetoothSocket btSocket = null;
    /**
     * Every command method writes here, so it stays null until prepareBluetooth has connected and
     * fetched the socket streams.
     */
    private OutputStream outStream = null;
    /**
     * Read only by the thread started in NewStart.
     */
    private InputStream inpStream = null;
    /**
     * Holds the text of the last startup or reconfiguration command that was built.
     */
    private String message = null;
	/**
	 * 1 once the startup command was written after connecting, 0 when the connection failed; the
	 * selection dialog closes only on 1.
	 */
	private int rstat = 0;
	/**
	 * The device-selection dialog; myDialog replaces it on every call, and onActivityResult
	 * dismisses the current one before building a new one.
	 */
	private static Dialog dialog;
	
	 
	/**
	 * Scratch values for the reader thread: tempcode is the code index, tempbyte the key nibble
	 * and tempnbyte each derived nibble.
	 */
	private byte tempcode, tempbyte, tempnbyte;
	/**
	 * temp ends up as the relay state bitmask; bit 0 maps to relay 1 and bit 7 to relay 8.
	 */
	private int tempa, tempb, temp;
	
	ProgressDialog progressBar;
	Button btnStartProgress;
	/**
	 * Seconds counted so far by the timer thread; it is compared against the entered timer value.
	 */
	private int progressBarStatus = 0;
	/**
	 * Created in a field initializer on the UI thread, so the Runnables posted to it run on the UI
	 * thread and may touch views.
	 */
	private Handler progressBarHandler = new Handler();

	/**
	 * Also bound to the UI thread; it carries the end-of-timer switch-back command.
	 */
	private Handler timerHandler = new Handler();
	
	static final int ID_NOTIFICATION = 1988;
	/**
	 * Shown while prepareBluetooth blocks on the socket connect.
	 */
	private ProgressDialog progDialog;
	
    /**
     * Hardware address of the chosen device; it is the key for the ".mbx" and ".bt" file names and
     * for getRemoteDevice.
     */
    private String address = "";
	private String btname = "";
	/**
	 * First line of the ".mbx" file, or btname when that file is missing; writeConfig saves it
	 * back as the first line.
	 */
	private String deviceRename = "";
	/**
	 * PIN stored as the second line of the ".bt" file.
	 */
	private String myPin = "";
	/**
	 * Stored secure code; the reader thread derives each new command code from it.
	 */
	private String mySecureCode = "";
	/**
	 * Code appended to every command; readConfig sets it to mySecureCode and the reader thread
	 * replaces it after every received line.
	 */
	private String tempSecureCode = "";
	private byte[] tmpSecureCode, tmpSecureCodeTmp;
	/**
	 * listItems and listAddress are index-aligned with the rows of the selection list;
	 * switchRename holds the eight relay labels, and an empty label hides that relay's row.
	 */
	private String[]  listItems, listAddress, switchRename;
	private String line;
	private Dialog mdialog;
    private TableLayout maintable;
    private TableRow row1,row2,row3,row4,row5,row6,row7,row8;
    private Button sw1, sw2, sw3, sw4, sw5, sw6, sw7, sw8;
    /**
     * Set by a long press just before timerDialog runs, which reads both fields.
     */
    public ToggleButton timerbutton = null;
	public Button timertext = null;

	static int rowIdx1, rowIdx2, rowIdx3, rowIdx4, rowIdx5, rowIdx6, rowIdx7, rowIdx8;
    /**
     * The reader loop keeps running while this is true; prepareBluetooth sets it and myDialog and
     * endBluetooth clear it.
     */
    public boolean tsthread = false;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Keeps each relay row so remView can hide it, along with its position inside the table.
        maintable = (TableLayout) findViewById( R.id.tableLayoutMain );       
    	row1 = (TableRow) findViewById(R.id.tableRow1);
    	rowIdx1 = maintable.indexOfChild(row1);
    	row2 = (TableRow) findViewById(R.id.tableRow2);
    	rowIdx2 = maintable.indexOfChild(row2);
    	row3 = (TableRow) findViewById(R.id.tableRow3);
    	rowIdx3 = maintable.indexOfChild(row3);
    	row4 = (TableRow) findViewById(R.id.tableRow4);
    	rowIdx4 = maintable.indexOfChild(row4);
    	row5 = (TableRow) findViewById(R.id.tableRow5);
    	rowIdx5 = maintable.indexOfChild(row5);
    	row6 = (TableRow) findViewById(R.id.tableRow6);
    	rowIdx6 = maintable.indexOfChild(row6);
    	row7 = (TableRow) findViewById(R.id.tableRow7);
    	rowIdx7 = maintable.indexOfChild(row7);
    	row8 = (TableRow) findViewById(R.id.tableRow8);
    	rowIdx8 = maintable.indexOfChild(row8);
        sw1 = (Button) findViewById(R.id.button8);
        sw2 = (Button) findViewById(R.id.button82);
        sw3 = (Button) findViewById(R.id.button83);
        sw4 = (Button) findViewById(R.id.button84);
        sw5 = (Button) findViewById(R.id.button85);
        sw6 = (Button) findViewById(R.id.button86);
        sw7 = (Button) findViewById(R.id.button87);
        sw8 = (Button) findViewById(R.id.button88);


        // A device without an adapter cannot use any feature, so the activity closes after the
        // message.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter == null) {
    		Toast.makeText(this, R.string.no_bt, Toast.LENGTH_SHORT).show();
    		finish();
        } else {
        	// When Bluetooth is off, the user is asked to enable it; the result reaches
        	// onActivityResult, which rebuilds the list once bonded devices can be read.
        	if (!mBluetoothAdapter.isEnabled()) {
            	Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            	startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        	// The selection dialog is shown at once; with Bluetooth off it may list nothing until
        	// onActivityResult rebuilds it.
        	myDialog();        	
        	Button b6 = (Button) findViewById(R.id.toggleConnect);
		    b6.setOnClickListener(new View.OnClickListener() {
		    	   public void onClick(View v) {
		    		    // The disconnect runs on a new thread so that closing the socket never
		    		    // blocks the UI thread.
		    		    new Thread(new Runnable() {
		    		            public void run() {
		    		            	endBluetooth();
		    		            	finish();
		    		            }
		    		    }).start();
		    	   }
		    }
		    );
		    Button b7 = (Button) findViewById(R.id.resetButtons);
		    b7.setOnClickListener(new View.OnClickListener() {
		    	   public void onClick(View v) {
		    		    resetButtons();
		    	   }
		    }
		    );
		    
	        // A short press on a label marks its toggle as checked and pressed, then sends the
	        // operation-3 command for relay 1; the reader thread later sets the real state and
	        // clears the pressed look.
	        final Button b8 = (Button) findViewById(R.id.button8);
        	b8.setOnClickListener(new View.OnClickListener() {
		    	   public void onClick(View v) {
		    		   ToggleButton togglebutton = (ToggleButton) findViewById(R.id.toggleButton1);
		    		   togglebutton.setPressed(true);
		    		   togglebutton.setChecked(true);
		   		       openGarage( (char) 1, togglebutton);
		    	   }
		    }
		    );
		    // A long press records which label and toggle the timer should use, then opens the
		    // timer dialog for relay 1.
		    b8.setOnLongClickListener(new View.OnLongClickListener() {  
		        @Override  
		        public boolean onLongClick(View view) {
		        	timertext = b8;
		        	timerbutton=(ToggleButton) findViewById(R.id.toggleButton1);  
		        	timerDialog((char) 1);
					return true;  
		        }
		    }); 
            // Tapping the toggle flips it first, so powerOnOff sends "on" when it is now checked
            // and "off" when it is not.
            final ToggleButton b31 = (ToggleButton) findViewById(R.id.toggleButton1);
		    b31.setOnClickListener(new View.OnClickListener() {
		    	   public void onClick(View v) {
		    		   powerOnOff((char) 1, b31);
		    	   }
		    }
		    );
		    
		    // Same three listeners for relay 2; relays 3 to 8 below repeat the pattern with their
		    // own view ids and relay numbers.
		    final Button b82 = (Button) findViewById(R.id.button82);
		    b82.setOnClickListener(new View.OnClickListener() {
		    	   public void onClick(View v) {
		    		   ToggleButton togglebutton = (ToggleButton) findViewById(R.id.toggleButton2);
		    		   togglebutton.setPressed(true);
		    		   togglebutton.setChecked(true);
		   		       openGarage( (char) 2, togglebutton);
		    	   }
		    }
		    );
		    b82.setOnLongClickListener(new View.OnLongClickListener() {  
		        @Override  
		        public boolean onLongClick(View view) {
		        	timertext = b82;
		        	timerbutton=(ToggleButton) findViewById(R.id.toggleButton2);  
		        	timerDialog((char) 2);
					return true;  
		        }    
		    }); 
			final ToggleButton b32 = (ToggleButton) findViewById(R.id.toggleButton2);
		    b32.setOnClickListener(new View.OnClickListener() {
		    	   public void onClick(View v) {
		    		   powerOnOff((char) 2, b32);
		    	   }
		    }
		    );

		    final Button b83 = (Button) findViewById(R.id.button83);
		    b83.setOnClickListener(new View.OnClickListener() {
		    	   public void onClick(View v) {
		    		   ToggleButton togglebutton = (ToggleButton) findViewById(R.id.toggleButton3);
		    		   togglebutton.setPressed(true);
		    		   togglebutton.setChecked(true);
		   		       openGarage( (char) 3, togglebutton);
		    	   }
		    }
		    );
		    b83.setOnLongClickListener(new View.OnLongClickListener() {  
		        @Override  
		        public boolean onLongClick(View view) {
		        	timertext = b83;
		        	timerbutton=(ToggleButton) findViewById(R.id.toggleButton3);  
		        	timerDialog((char) 3);
					return true;  
		        }    
		    }); 
			final ToggleButton b33= (ToggleButton) findViewById(R.id.toggleButton3);
		    b33.setOnClickListener(new View.OnClickListener() {
		    	   public void onClick(View v) {
		    		   powerOnOff((char) 3, b33);
		    	   }
		    }
		    );

		    final Button b84 = (Button) findViewById(R.id.button84);
		    b84.setOnClickListener(new View.OnClickListener() {
		    	   public void onClick(View v) {
		    		   ToggleButton togglebutton = (ToggleButton) findViewById(R.id.toggleButton4);
		    		   togglebutton.setPressed(true);
		    		   togglebutton.setChecked(true);
		   		       openGarage( (char) 4, togglebutton);
		    	   }
		    }
		    );
		    b84.setOnLongClickListener(new View.OnLongClickListener() {  
		        @Override  
		        public boolean onLongClick(View view) {
		        	timertext = b84;
		        	timerbutton=(ToggleButton) findViewById(R.id.toggleButton4);  
		        	timerDialog((char) 4);
					return true;  
		        }    
		    }); 
			final ToggleButton b34 = (ToggleButton) findViewById(R.id.toggleButton4);
		    b34.setOnClickListener(new View.OnClickListener() {
		    	   public void onClick(View v) {
		    		   powerOnOff((char) 4, b34);
		    	   }
		    }
		    );
		    
		    
		    final Button b85 = (Button) findViewById(R.id.button85);
		    b85.setOnClickListener(new View.OnClickListener() {
		    	   public void onClick(View v) {
		    		   ToggleButton togglebutton = (ToggleButton) findViewById(R.id.toggleButton5);
		    		   togglebutton.setPressed(true);
		    		   togglebutton.setChecked(true);
		   		       openGarage( (char) 5, togglebutton);
		    	   }
		    }
		    );
		    b85.setOnLongClickListener(new View.OnLongClickListener() {  
		        @Override  
		        public boolean onLongClick(View view) {
		        	timertext = b85;
		        	timerbutton=(ToggleButton) findViewById(R.id.toggleButton5);  
		        	timerDialog((char) 5);
					return true;  
		        }    
		    }); 
			final ToggleButton b35 = (ToggleButton) findViewById(R.id.toggleButton5);
		    b35.setOnClickListener(new View.OnClickListener() {
		    	   public void onClick(View v) {
		    		   powerOnOff((char) 5, b35);
		    	   }
		    }
		    );

		    final Button b86 = (Button) findViewById(R.id.button86);
		    b86.setOnClickListener(new View.OnClickListener() {
		    	   public void onClick(View v) {
		    		   ToggleButton togglebutton = (ToggleButton) findViewById(R.id.toggleButton6);
		    		   togglebutton.setPressed(true);
		    		   togglebutton.setChecked(true);
		   		       openGarage( (char) 6, togglebutton);
		    	   }
		    }
		    );
		    b86.setOnLongClickListener(new View.OnLongClickListener() {  
		        @Override  
		        public boolean onLongClick(View view) {
		        	timertext = b86;
		        	timerbutton=(ToggleButton) findViewById(R.id.toggleButton6);  
		        	timerDialog((char) 6);
					return true;  
		        }    
		    }); 
			final ToggleButton b36 = (ToggleButton) findViewById(R.id.toggleButton6);
		    b36.setOnClickListener(new View.OnClickListener() {
		    	   public void onClick(View v) {
		    		   powerOnOff((char) 6, b36);
		    	   }
		    }
		    );

		    final Button b87 = (Button) findViewById(R.id.button87);
		    b87.setOnClickListener(new View.OnClickListener() {
		    	   public void onClick(View v) {
		    		   ToggleButton togglebutton = (ToggleButton) findViewById(R.id.toggleButton7);
		    		   togglebutton.setPressed(true);
		    		   togglebutton.setChecked(true);
		   		       openGarage( (char) 7, togglebutton);
		    	   }
		    }
		    );
		    b87.setOnLongClickListener(new View.OnLongClickListener() {  
		        @Override  
		        public boolean onLongClick(View view) {
		        	timertext = b87;
		        	timerbutton=(ToggleButton) findViewById(R.id.toggleButton7);  
		        	timerDialog((char) 7);
					return true;  
		        }    
		    }); 
			final ToggleButton b37 = (ToggleButton) findViewById(R.id.toggleButton7);
		    b37.setOnClickListener(new View.OnClickListener() {
		    	   public void onClick(View v) {
		    		   powerOnOff((char) 7, b37);
		    	   }
		    }
		    );

		    final Button b88 = (Button) findViewById(R.id.button88);
		    b88.setOnClickListener(new View.OnClickListener() {
		    	   public void onClick(View v) {
		    		   ToggleButton togglebutton = (ToggleButton) findViewById(R.id.toggleButton8);
		    		   togglebutton.setPressed(true);
		    		   togglebutton.setChecked(true);
		   		       openGarage( (char) 8, togglebutton);
		    	   }
		    }
		    );
		    b88.setOnLongClickListener(new View.OnLongClickListener() {  
		        @Override  
		        public boolean onLongClick(View view) {
		        	timertext = b88;
		        	timerbutton=(ToggleButton) findViewById(R.id.toggleButton8);  
		        	timerDialog((char) 8);
					return true;  
		        }    
		    }); 
			final ToggleButton b38 = (ToggleButton) findViewById(R.id.toggleButton8);
		    b38.setOnClickListener(new View.OnClickListener() {
		    	   public void onClick(View v) {
		    		   powerOnOff((char) 8, b38);
		    	   }
		    }
		    );

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so the old selection dialog is dropped and rebuilt whether or
        // not the user enabled Bluetooth.
        switch(requestCode) {
          case REQUEST_ENABLE_BT:
              dialog.dismiss();
        	  myDialog();
        	  break;
        }
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    @Override
    public void onStart() {
    	super.onStart();
    }

	/**
	 * The body is empty, so the back key does nothing; the activity ends only through its quit and
	 * disconnect buttons.
	 */
	@Override
    public void onBackPressed() {
	}

    @Override
    public void onStop() {
    	super.onStop();
    }

    @Override
    public void onDestroy() {
       	super.onDestroy();
        // Only the socket is closed; the reader thread then gets an IOException and leaves its
        // loop.
        if (btSocket != null) {
        	try {
            	btSocket.close();
            } catch (IOException e) {
            	Toast.makeText(this, R.string.soc_err, Toast.LENGTH_SHORT).show();
            }
        }
    }

	/**
	 * Lists bonded devices whose Bluetooth name starts with the fixed prefix, using the first line
	 * of the device's ".mbx" file as its label when that file exists. A tap connects to the device
	 * and a long press opens its configuration menu.
	 */
	public void myDialog() {
		ArrayList<String> btAddrs = new ArrayList<String>();
		ArrayList<String> btName = new ArrayList<String>();
		final ListView list;
		// Stops any running reader loop before a new device can be connected.
		tsthread=false;

		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for(BluetoothDevice device : pairedDevices) {
				String deviceBTName 		= device.getName();
				String deviceBTAddress	= device.getAddress();
				if (deviceBTName != null && deviceBTName.startsWith("MOBOTRONIX")) {
					BufferedReader in = null;
					try {
						in = new BufferedReader(new FileReader(getFilesDir()+File.separator+deviceBTAddress+".mbx"));
					} catch (IOException e) {	}
					if (in != null){
						try {
							deviceBTName 		= in.readLine();
							in.close();
							in = null;
						} catch (IOException e) {}
					}
					btName.add(deviceBTName);
					btAddrs.add(deviceBTAddress);
				}
			}
		}
		// Both arrays are filled in the same loop, so index i in one always matches index i in the
		// other.
		listItems = new String[btName.size()];
		listItems = btName.toArray(listItems);
		listAddress = new String[btAddrs.size()];
		listAddress = btAddrs.toArray(listAddress);
						
		dialog = new Dialog(this);
        dialog.setContentView(R.layout.list_item);
		dialog.setTitle(R.string.dev_select);
		// With cancel disabled, the dialog can only close through a list choice or the quit
		// button.
		dialog.setCancelable(false);
		list = (ListView)dialog.findViewById(R.id.ListView01);
		list.setAdapter(new ArrayAdapter<String>(MbxRc1Activity.this,android.R.layout.simple_list_item_1, listItems));
		
		// A long press loads the device's files into the fields first, so the configuration
		// dialogs open already filled in.
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long arg3) {
			btname = listItems[position];
			address = listAddress[position];
			readConfig(address);
			mainConfDialog();
			dialog.cancel();
			return true;
		}});
		// Loads labels and codes, shows the stored device name, hides rows whose labels are empty,
		// then connects on a worker thread because the socket connect blocks.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
				btname = listItems[position];
				address = listAddress[position];
				readConfig(address);
				btname = deviceRename;
				remView();
				TextView t  = (TextView) findViewById(R.id.showaddr);
				t.setText(getString(R.string.device)+btname);	
				progDialog = ProgressDialog.show(MbxRc1Activity.this, getString(R.string.connect_with)+btname, getString(R.string.waiting), true,false);				
    			new Thread(new Runnable() {
    				public void run() {
    					rstat = prepareBluetooth();
    					progDialog.dismiss();
    					// On failure the selection dialog stays open so another device can be
    					// chosen; prepareBluetooth has already asked for Bluetooth to be
    					// re-enabled.
    					if (rstat == 1){ 
							dialog.cancel();
    					}
    				}
    			}).start();
			}
		});
		
		Button button = (Button) dialog.findViewById(R.id.dialogQuit);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(new Runnable() {
					public void run() {
						endBluetooth();
						dialog.cancel();
						finish();
					}
				}).start();
			}
		});
		dialog.show();   
   }
   
   /**
    * Needs switchRename from readConfig. compareTo("") returns 0 only for the empty string, so a
    * row is hidden exactly when its label is empty, for example after the user clears it in
    * confDialog.
    */
   public void remView() {
	    if (switchRename[0].compareTo("") == 0) {
	        row1.setVisibility(View.GONE);
	    }
	    else {
	        row1.setVisibility(View.VISIBLE);
	    }
	    if (switchRename[1].compareTo("") == 0) {
	        row2.setVisibility(View.GONE);
	    }
	    else {
	        row2.setVisibility(View.VISIBLE);
	    }
	    if (switchRename[2].compareTo("") == 0) {
	        row3.setVisibility(View.GONE);
	    }
	    else {
	        row3.setVisibility(View.VISIBLE);
	    }
	    if (switchRename[3].compareTo("") == 0) {
	        row4.setVisibility(View.GONE);
	    }
	    else {
	        row4.setVisibility(View.VISIBLE);
	    }
        if (switchRename[4].compareTo("") == 0) {
	        row5.setVisibility(View.GONE);
	    }
	    else {
	        row5.setVisibility(View.VISIBLE);
	    }
	    if (switchRename[5].compareTo("") == 0) {
	        row6.setVisibility(View.GONE);
	    }
	    else {
	        row6.setVisibility(View.VISIBLE);
	    }
	    if (switchRename[6].compareTo("") == 0) {
	        row7.setVisibility(View.GONE);
	    }
	    else {
	        row7.setVisibility(View.VISIBLE);
	    }
	    if (switchRename[7].compareTo("") == 0) {
	        row8.setVisibility(View.GONE);
	    }
	    else {
	        row8.setVisibility(View.VISIBLE);
	    }
	    
   }
   
   /**
    * Edits the device name and the eight labels. Save stores them through writeConfig, updates the
    * header and the label buttons, and re-runs remView so that rows with emptied labels disappear.
    */
   public void confDialog() {
		final Dialog cdialog = new Dialog(this);
        cdialog.setContentView(R.layout.config);
		cdialog.setTitle(getString(R.string.rc_config));
		cdialog.setCancelable(false);
	   	EditText deviceName = (EditText) cdialog.findViewById(R.id.deviceName);
	   	deviceName.setText(btname);
	   	EditText sw1Name = (EditText) cdialog.findViewById(R.id.sw1Name);
	   	sw1Name.setText(switchRename[0]);
	   	EditText sw2Name = (EditText) cdialog.findViewById(R.id.sw2Name);
	   	sw2Name.setText(switchRename[1]);
	   	EditText sw3Name = (EditText) cdialog.findViewById(R.id.sw3Name);
	   	sw3Name.setText(switchRename[2]);
	   	EditText sw4Name = (EditText) cdialog.findViewById(R.id.sw4Name);
	   	sw4Name.setText(switchRename[3]);
	   	
	   	EditText sw5Name = (EditText) cdialog.findViewById(R.id.sw5Name);
	   	sw5Name.setText(switchRename[4]);
	   	EditText sw6Name = (EditText) cdialog.findViewById(R.id.sw6Name);
	   	sw6Name.setText(switchRename[5]);
	   	EditText sw7Name = (EditText) cdialog.findViewById(R.id.sw7Name);
	   	sw7Name.setText(switchRename[6]);
	   	EditText sw8Name = (EditText) cdialog.findViewById(R.id.sw8Name);
	   	sw8Name.setText(switchRename[7]);
	   	
	   	Button button2 = (Button) cdialog.findViewById(R.id.CANCEL);
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cdialog.cancel();
			}
		});
		
       	Button button1 = (Button) cdialog.findViewById(R.id.SAVE);
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText deviceName = (EditText) cdialog.findViewById(R.id.deviceName);
			   	btname = deviceName.getText().toString();
			   	
			   	EditText sw1Name = (EditText) cdialog.findViewById(R.id.sw1Name);
			   	switchRename[0] = sw1Name.getText().toString();
			   	EditText sw2Name = (EditText) cdialog.findViewById(R.id.sw2Name);
			   	switchRename[1] = sw2Name.getText().toString();
			   	EditText sw3Name = (EditText) cdialog.findViewById(R.id.sw3Name);
			   	switchRename[2] = sw3Name.getText().toString();
			   	EditText sw4Name = (EditText) cdialog.findViewById(R.id.sw4Name);
			   	switchRename[3] = sw4Name.getText().toString();
			   	
			   	EditText sw5Name = (EditText) cdialog.findViewById(R.id.sw5Name);
			   	switchRename[4] = sw5Name.getText().toString();
			   	EditText sw6Name = (EditText) cdialog.findViewById(R.id.sw6Name);
			   	switchRename[5] = sw6Name.getText().toString();
			   	EditText sw7Name = (EditText) cdialog.findViewById(R.id.sw7Name);
			   	switchRename[6] = sw7Name.getText().toString();
			   	EditText sw8Name = (EditText) cdialog.findViewById(R.id.sw8Name);
			   	switchRename[7] = sw8Name.getText().toString();
			   	// writeConfig writes deviceRename, not btname, as the first line, so the edited
			   	// name has to be copied there first.
			   	deviceRename = btname;
			   	writeConfig(address);
			   	TextView t  = (TextView) findViewById(R.id.showaddr);
		    	t.setText(getString(R.string.device)+btname);
				sw1.setText(switchRename[0]);
				sw2.setText(switchRename[1]);
				sw3.setText(switchRename[2]);
				sw4.setText(switchRename[3]);
				sw5.setText(switchRename[4]);
				sw6.setText(switchRename[5]);
				sw7.setText(switchRename[6]);
				sw8.setText(switchRename[7]);
				remView();
				cdialog.cancel();
			}
		});
		cdialog.show();
	}

	/**
	 * Menu opened by a long press in the selection list; it leads to secure-code setup, label
	 * editing or deletion, and Cancel goes back to device selection.
	 */
	private void mainConfDialog() {
		mdialog = new Dialog(this);
		mdialog.setTitle(getString(R.string.configuration)+ ": "+btname);
		mdialog.setContentView(R.layout.mainconfig);
		mdialog.setCancelable(false);
		
		Button button1 = (Button) mdialog.findViewById(R.id.confSec);
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confSec();
			}
		});
		
		Button button2 = (Button) mdialog.findViewById(R.id.confDialog);
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confDialog();
			}
		});
		
		TextView button_addr = (TextView) mdialog.findViewById(R.id.btaddr);
		button_addr.setText("ID: ("+address+")");
		
		Button button4 = (Button) mdialog.findViewById(R.id.confDelAll);
		button4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confDelFile(true);
			}
		});
		
		// The selection dialog was cancelled when this menu opened, so it is rebuilt before the
		// menu closes.
		Button button5 = (Button) mdialog.findViewById(R.id.CANCEL);
		button5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				myDialog();
				mdialog.cancel();
			}
		});

		mdialog.show();
	}
	   
   /**
    * Only clears the on-screen state; nothing is sent to the device.
    */
   public void resetToggles() {
	   ToggleButton bxx;
	   bxx = (ToggleButton) findViewById(R.id.toggleButton1);
	   bxx.setChecked(false);
	   bxx = (ToggleButton) findViewById(R.id.toggleButton2);
	   bxx.setChecked(false);
	   bxx = (ToggleButton) findViewById(R.id.toggleButton3);
	   bxx.setChecked(false);
	   bxx = (ToggleButton) findViewById(R.id.toggleButton4);
	   bxx.setChecked(false);
	   bxx = (ToggleButton) findViewById(R.id.toggleButton5);
	   bxx.setChecked(false);
	   bxx = (ToggleButton) findViewById(R.id.toggleButton6);
	   bxx.setChecked(false);
	   bxx = (ToggleButton) findViewById(R.id.toggleButton7);
	   bxx.setChecked(false);
	   bxx = (ToggleButton) findViewById(R.id.toggleButton8);
	   bxx.setChecked(false);
   }

   /**
    * Builds operation 0 with relay digit 0 and the current code, e.g. "AT+00IW" + tempSecureCode +
    * "\n", and writes it twice in a single write.
    */
   public void resetButtons() {
	   StringBuilder sb = new StringBuilder();
	   byte[] outmsgBuffer;

	   sb.append("AT+");
	   sb.append("0");
	   sb.append("0");
	   sb.append("IW");
	   sb.append(tempSecureCode);
	   sb.append("\n");
	   
	   // the reset command is sent twice
	   outmsgBuffer= (sb.toString() + sb.toString()).getBytes();
       try {
           outStream.write(outmsgBuffer);
           outStream.flush();
       } catch (IOException e) {
            // A failed write is taken as a lost link, and the user returns to device selection.
            myDialog();
       }
   }
   
   public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		return true;
	}
   public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.conf_bt:
			confBt();
			break;
		// Disconnects, clears all toggles and offers device selection again without leaving the
		// activity.
		case R.id.dev_change:
			endBluetooth();
   	   		resetToggles();
			myDialog();
			break;
		}
		return true;
	}
   
   /**
    * Starts the reader thread. Each received line updates the relay toggles and replaces the
    * command code, so commands sent after a line carry the code derived from it.
    */
   private void NewStart() {
	   Thread myThread = new Thread(new Runnable() {
           public void run()   {
    		   BufferedReader r = new BufferedReader(new InputStreamReader(inpStream));

               // Ends when tsthread is cleared, when the stream ends or when a read fails, for
               // example once endBluetooth closes the socket.
               while (tsthread) {
	       	       try {
	       	    	   
	       	    	   if (inpStream.available()!=0 && tsthread == false) {
	       	    		   break;
	       	    	   }
	       	    	   // Blocks until a full newline-terminated line arrives.
	       	    	   line = r.readLine();
	       	    	   if (line == null) {
	       	    		   break;
	       	    	   }
	       	    	   MbxRc1Activity.this.runOnUiThread(new Runnable() {
		                   public void run() {
		                	   Toast.makeText(MbxRc1Activity.this, " ---<< OK >>--- ", Toast.LENGTH_SHORT).show();
		                   }
		               });
	       	    	   StringBuilder sb = new StringBuilder();
	       	    	   //div 8
	       	    	   byte[] outmsgBuffer= line.getBytes("ISO-8859-1");
	       	    	   if (outmsgBuffer.length < 3) {
	       	    		   continue;
	       	    	   }
	       	    	   //xor seq.
	       	    	   tempa = outmsgBuffer[0];
	       	    	   // State bitmask: temp = (byte0 >> 3) ^ (byte1 << 1). For bytes 0x50 and
	       	    	   // 0x21: 0x50 >> 3 = 0x0A, 0x21 << 1 = 0x42, and 0x0A ^ 0x42 = 0x48, so bits
	       	    	   // 3 and 6 are set and relays 4 and 7 show as on.
	       	    	   tempa = tempa >> 3;
	       	    	   tempb = outmsgBuffer[1];
	       	    	   tempb = tempb << 1;
	       	    	   temp = tempa ^ tempb;
	       	    	   // select code position from 0..15
	       	    	   tempcode =outmsgBuffer[2];
	       	    	   // The low nibble of the third byte picks a position 0 to 15 in the stored
	       	    	   // secure code.
	       	    	   tempcode &= 0x0F;
	       	    	   //create secure code
	       	    	   tmpSecureCode = mySecureCode.getBytes("ISO-8859-1"); //get original sc
	       	    	   tmpSecureCodeTmp = mySecureCode.getBytes("ISO-8859-1"); //get original sc
	       	    	   // Lines are skipped when that position lies past the end of the code or
	       	    	   // when the code has fewer than 8 characters, since 8 characters are read
	       	    	   // below.
	       	    	   if (tempcode >= tmpSecureCodeTmp.length || tmpSecureCodeTmp.length < 8) {
	       	    		   continue;
	       	    	   }
	       	    	   tempbyte = tmpSecureCodeTmp[tempcode]; //byte map selected sc thru seq
	       	    	   // The low nibble of the chosen character becomes the key, 0 to 15.
	       	    	   tempbyte &= 0x0F; //reduce to 0..9 and A to F
	       	    	   // Each of the first 8 characters becomes one hex digit: low nibble XOR key,
	       	    	   // where 0 to 9 add 48 to give '0' to '9' and 10 to 15 add 55 to give 'A' to
	       	    	   // 'F'. Example: third byte 0x33 picks position 3; if that character is '4',
	       	    	   // the key is 4, and a code character '9' gives 9 ^ 4 = 13, so 13 + 55 =
	       	    	   // 'D'.
	       	    	   for (int i=0; i < 8; i++) { //create sc, 8
	       	    		   tempnbyte = tmpSecureCodeTmp[i];
	       	    		   tempnbyte &= 0x0F;
	       	    		   tempnbyte ^= tempbyte;
	       	        	   if (tempnbyte > 9) {
	       	        		   tmpSecureCode[i] = (byte)(tempnbyte + 55); //nbyte + 55
	       	        		   sb.append( (char) (tempnbyte + 55) );
	       	        	   }
	       	        	   else {
	       	        		   tmpSecureCode[i] = (byte)(tempnbyte + 48); //nbyte + 48
	       	        		   sb.append((char) (tempnbyte + 48) );
	       	        	   }
	       	    	   }
	       	    	   // From here on every command carries this derived code instead of the
	       	    	   // stored one.
	       	    	   tempSecureCode = sb.toString();
	            	   MbxRc1Activity.this.runOnUiThread(new Runnable() {
	        	            public void run() {
	        	            	// Only relays with a non-empty label are updated; clearing the
	        	            	// pressed state ends the highlight that a label press set.
	        	            	if (switchRename[0].compareTo("") != 0) {
	        	        			ToggleButton button = (ToggleButton) findViewById(R.id.toggleButton1);
	        	            		if ((temp & 0x01) != 0) {
	        	            			button.setChecked(true);
	        	            		} else {
	        	            			button.setChecked(false);
	        	            		}
	        	            		button.setPressed(false);
	        	            	}
	        	            	if (switchRename[1].compareTo("") != 0) {
	        	        			ToggleButton button = (ToggleButton) findViewById(R.id.toggleButton2);
	        	            		if ((temp & 0x02) != 0) {
	        	            			button.setChecked(true);
	        	            		} else {
	        	            			button.setChecked(false);
	        	            		}
	        	            		button.setPressed(false);
	        	            	}
	        	            	if (switchRename[2].compareTo("") != 0) {
	        	        			ToggleButton button = (ToggleButton) findViewById(R.id.toggleButton3);
	        	            		if ((temp & 0x04) != 0) {
	        	            			button.setChecked(true);
	        	            		} else {
	        	            			button.setChecked(false);
	        	            		}
	        	            		button.setPressed(false);
	        	            	}
	        	            	if (switchRename[3].compareTo("") != 0) {
	        	        			ToggleButton button = (ToggleButton) findViewById(R.id.toggleButton4);
	        	            		if ((temp & 0x08) != 0) {
	        	            			button.setChecked(true);
	        	            		} else {
	        	            			button.setChecked(false);
	        	            		}
	        	            		button.setPressed(false);
	        	            	}
	        	            	if (switchRename[4].compareTo("") != 0) {
	        	        			ToggleButton button = (ToggleButton) findViewById(R.id.toggleButton5);
	        	            		if ((temp & 0x10) != 0) {
	        	            			button.setChecked(true);
	        	            		} else {
	        	            			button.setChecked(false);
	        	            		}
	        	            		button.setPressed(false);
	        	            	}
	        	            	if (switchRename[5].compareTo("") != 0) {
	        	        			ToggleButton button = (ToggleButton) findViewById(R.id.toggleButton6);
	        	            		if ((temp & 0x20) != 0) {
	        	            			button.setChecked(true);
	        	            		} else {
	        	            			button.setChecked(false);
	        	            		}
	        	            		button.setPressed(false);
	        	            	}
	        	            	if (switchRename[6].compareTo("") != 0) {
	        	        			ToggleButton button = (ToggleButton) findViewById(R.id.toggleButton7);
	        	            		if ((temp & 0x40) != 0) {
	        	            			button.setChecked(true);
	        	            		} else {
	        	            			button.setChecked(false);
	        	            		}
	        	            		button.setPressed(false);
	        	            	}
	        	            	if (switchRename[7].compareTo("") != 0) {
	        	        			ToggleButton button = (ToggleButton) findViewById(R.id.toggleButton8);
	        	            		if ((temp & 0x80) != 0) {
	        	            			button.setChecked(true);
	        	            		} else {
	        	            			button.setChecked(false);
	        	            		}
	        	            		button.setPressed(false);
	        	            	}
	        	            }
	        	        });
	       	       } catch (IOException e) { break; }
               } //while
           } //public void
       }); //Thread
	   myThread.start();
   }

  	/**
  	 * Asks for confirmation, then deletes both files of the device; when fnc is true the Bluetooth
  	 * bond is also removed.
  	 */
  	private void confDelFile(final boolean fnc) {	   
		final Dialog ddialog = new Dialog(this);
        ddialog.setContentView(R.layout.confirm);
		ddialog.setTitle(getString(R.string.delete_conf) + ": "+btname);
		ddialog.setCancelable(false);
		
		Button button2 = (Button) ddialog.findViewById(R.id.CANCEL);
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ddialog.cancel();
			}
		});
		
       	Button button1 = (Button) ddialog.findViewById(R.id.DELETE);
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (fnc) {
       				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
       				if (unpairDevice(device))
       					Toast.makeText(MbxRc1Activity.this, getString(R.string.dev_deleted)+ ": BT", Toast.LENGTH_SHORT).show();   				
       			}
				String file;
       			file = address+".mbx";
       			// deleteFile removes the file from the app's private storage, the same place where
       			// openFileOutput wrote it.
       			deleteFile(file);
				file = address+".bt";
       			deleteFile(file);
       			// With both files gone, readConfig falls back to the string-resource labels and
       			// the default code and PIN.
       			readConfig(address);
       			// The configuration menu closes and the rebuilt selection list shows the device
       			// under its Bluetooth name again, or not at all if it is no longer bonded.
       			mdialog.cancel();
				myDialog();
				remView();
				ddialog.cancel();
			}
		});
  		ddialog.show();
  	}
   
   /**
    * Calls BluetoothDevice.removeBond by reflection and returns its Boolean; any failure,
    * including a missing method, returns false.
    */
   private boolean unpairDevice(BluetoothDevice device) {
       try {
           Method m = device.getClass().getMethod("removeBond", (Class[]) null);
           return (Boolean) m.invoke(device, (Object[]) null);
       } catch (Exception e) {
           return false;
       }
   }

  	/**
  	 * Sends the device a reconfiguration command, then saves the new code and PIN locally and
  	 * closes the connection and the activity.
  	 */
  	private void confBt() {	   
		final Dialog ddialog = new Dialog(this);
        ddialog.setContentView(R.layout.configbt);
		ddialog.setTitle(R.string.secure_conf);
	   	
		EditText secureCode = (EditText) ddialog.findViewById(R.id.secureCode);
	   	secureCode.setText(mySecureCode);
	   	
	   	EditText BtPin = (EditText) ddialog.findViewById(R.id.BtPin);
	   	BtPin.setText(myPin);
	   	ddialog.setCancelable(false);
		
		Button button2 = (Button) ddialog.findViewById(R.id.CANCEL);
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ddialog.cancel();
			}
		});
		
       	Button button1 = (Button) ddialog.findViewById(R.id.SAVE);
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
   				OutputStreamWriter out = null;
				EditText secureCode = (EditText) ddialog.findViewById(R.id.secureCode);
   				String securecode = secureCode.getText().toString(); 			
   				
   				EditText BtPin = (EditText) ddialog.findViewById(R.id.BtPin);
   				String pin = BtPin.getText().toString();

   				String s = tempSecureCode;
   				// Operation 8, relay digit 8: the current derived code, the new secure code and
   				// the new PIN are joined with no separator between them.
   				message = "AT+88IW" + s + securecode + pin + "\n";
				   // cambio password
				Toast.makeText(MbxRc1Activity.this, R.string.bt_reconf, Toast.LENGTH_LONG).show();
				byte[] outmsgBuffer = message.getBytes();
				try {
        			outStream.write(outmsgBuffer);
        			outStream.flush();
				} catch (IOException e) {
        			ddialog.dismiss();
        			finish();
        			return;
				}

        		try {
        			// MODE_PRIVATE replaces any existing file; it has the same two-line layout
        			// that readConfig reads: secure code, then PIN.
        			out = new OutputStreamWriter(openFileOutput(address + ".bt", MODE_PRIVATE));
        		} catch (IOException e) {	}
				if (out != null){
					try {
						out.write(securecode);
						out.write("\n");
						out.write(pin);
						out.write("\n");
						out.close();
					} catch (IOException e) { }
				}
				// The activity finishes right after saving, so any further use needs a new
				// connection, which reloads the ".bt" file.
				endBluetooth();
				ddialog.dismiss();
				finish();
			} 			
		});
  		ddialog.show();
  	}
  
   /**
    * Changes only the stored secure code and sends nothing to the device; the PIN is written back
    * unchanged.
    */
   private void confSec() {
	   
		final Dialog sdialog = new Dialog(this);
        sdialog.setContentView(R.layout.configsec);
		sdialog.setTitle(R.string.secure_conf);
	   	
		EditText secureCode = (EditText) sdialog.findViewById(R.id.secureCode);
	   	secureCode.setText(mySecureCode);
	   	sdialog.setCancelable(false);
		
		Button button2 = (Button) sdialog.findViewById(R.id.CANCEL);
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sdialog.cancel();
			}
		});
		
       	Button button1 = (Button) sdialog.findViewById(R.id.SAVE);
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
   				OutputStreamWriter out = null ; 			
				EditText secureCode = (EditText) sdialog.findViewById(R.id.secureCode);
   				String securecode = secureCode.getText().toString(); 			
   				// The reader thread reads mySecureCode, so the new value is used from the next
   				// received line on.
   				mySecureCode = secureCode.getText().toString(); 
        		try {
        			out = new OutputStreamWriter(openFileOutput(address + ".bt", MODE_PRIVATE));
        		} catch (IOException e) {	}
				if (out != null){
					try {
						out.write(securecode);
						out.write("\n");
						out.write(myPin);
						out.write("\n");
						out.close();
					} catch (IOException e) { }
				}
				sdialog.cancel();
			} 			
		});
  		sdialog.show();
  	}
   
	/**
	 * Needs timertext and timerbutton, which the long-press listeners set. Saving a number of
	 * seconds switches the relay over, counts the seconds in a progress dialog, then switches it
	 * back.
	 */
	public void timerDialog (final char relais)
	{
		final String diagtitle = timertext.getText().toString();
		final Dialog sdialog = new Dialog(this);
		sdialog.setContentView(R.layout.configtimer);
		sdialog.setTitle(getString(R.string.timer)+": "+ diagtitle);
		sdialog.setCancelable(false);

		Button button2 = (Button) sdialog.findViewById(R.id.CANCEL);
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sdialog.cancel();
			}
		});

		Button button1 = (Button) sdialog.findViewById(R.id.SAVE);
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
   				EditText timerField = (EditText) sdialog.findViewById(R.id.timervalue);
				int len = timerField.length();
   				// An empty field only closes the dialog; otherwise the text is parsed as a decimal
   				// number of seconds.
   				if (len != 0) {
					final String seconds = timerField.getText().toString();
					final int timervalue = Integer.parseInt(seconds);

					progressBar = new CustomProgressDialog(v.getContext());
					progressBar.setCancelable(false);
					progressBar.setMessage(getString(R.string.timer) + ": " + diagtitle);
					progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressBar.setProgress(0);
					progressBar.setMax(timervalue);
					progressBar.show();
					progressBarStatus = 0;

					// Flipping the toggle first makes powerOnOff send the opposite of the current
					// state, e.g. off becomes "on" now and "off" again when time is up.
					timerbutton.toggle();
					powerOnOff(relais, timerbutton);

					new Thread(new Runnable() {
                        @Override
						public void run() {
							// Sleeps one second per step, e.g. 5 steps for a value of 5; a value
							// of 0 skips the loop and switches back at once.
							while (progressBarStatus < timervalue && progressBar.getMax() != 0) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								} //1000 = 1 sec.
								progressBarStatus++;
								progressBarHandler.post(new Runnable() {
									public void run() {
										progressBar.setProgress(progressBarStatus);
									}
								});
							}
							// The switch-back touches a view and sends a command, so it is posted
							// to the UI-thread handler.
							timerHandler.post(new Runnable() {
								public void run() {
									timerbutton.toggle();
									powerOnOff(relais, timerbutton);
								}
							});
							try {
								// The finished bar stays visible for two more seconds before it is
								// dismissed.
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							} //1000 = 1 sec.
							progressBar.dismiss();
						}
					}).start();
				}
				sdialog.cancel();
			}
		});
  		sdialog.show();
  	}
   
   /**
    * Loads "<address>.mbx" (device name, then eight labels) and "<address>.bt" (secure code, then
    * PIN) from private storage. A missing file yields btname with the resource labels, or the
    * built-in default code and PIN.
    */
   private void readConfig(String btconf) {
		ArrayList<String> renSw = new ArrayList<String>();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(getFilesDir()+File.separator+btconf+".mbx"));
		} catch (IOException e) {	}
		if (in != null){
			try {
				deviceRename 		= in.readLine();
				// Always reads eight lines; readLine returns null past the end of the file, so a
				// short file still fills all eight slots.
				for (int i = 0; i < 8; i++) {
					renSw.add(in.readLine());
				}
				in.close();
				in = null;
			} catch (IOException e) {}
		} else {
			deviceRename = btname;
			renSw.add( getString(R.string.sw_1) );
			renSw.add( getString(R.string.sw_2) );
			renSw.add( getString(R.string.sw_3) );
			renSw.add( getString(R.string.sw_4) );
			renSw.add( getString(R.string.sw_5) );
			renSw.add( getString(R.string.sw_6) );
			renSw.add( getString(R.string.sw_7) );
			renSw.add( getString(R.string.sw_8) );
		}
		// Both paths give eight entries, which the fixed indexes 0 to 7 below rely on.
		switchRename = new String[renSw.size()];
		switchRename = renSw.toArray(switchRename);

		sw1.setText(switchRename[0]);

		sw2.setText(switchRename[1]);
		
		sw3.setText(switchRename[2]);
		
		sw4.setText(switchRename[3]);

		sw5.setText(switchRename[4]);

		sw6.setText(switchRename[5]);

		sw7.setText(switchRename[6]);

		sw8.setText(switchRename[7]);


	   try {
		   in = new BufferedReader(new FileReader(getFilesDir()+File.separator+btconf+".bt"));
	   } catch (IOException e) {	}
	   if (in != null){
			try {
				mySecureCode = in.readLine();
				myPin  = in.readLine();
				in.close();
			} catch (IOException e) {}
		} else {
			mySecureCode = "12345678";
			myPin = "1234";
		}
		// Until the first line arrives from the device, commands carry the stored code unchanged.
		tempSecureCode = mySecureCode;
	}
	   
	/**
	 * Writes the same layout that readConfig reads, one value per line; open and write errors are
	 * silently ignored.
	 */
	private void writeConfig(String btconf) {
		OutputStreamWriter out = null;
		try {
		   out = new OutputStreamWriter(openFileOutput(btconf+".mbx", MODE_PRIVATE));
		} catch (IOException e) {	}
		if (out != null){
		try {
			out.write(deviceRename);
			out.write("\n");
			for (int i = 0; i < 8; i++) {
				out.write(switchRename[i]);
				out.write("\n");
			}
			out.close();
			} catch (IOException e) { }
		}
	}
  	
  	/**
  	 * Operation 3. The relay number 1 to 8 plus 48 gives the ASCII digit, so relay 2 becomes
  	 * "AT+32IW" + code + "\n".
  	 */
  	private void openGarage(final char relais, ToggleButton togglebutton) {
  		StringBuilder sb = new StringBuilder();
  		char relNum = (char)(48 + relais);

  		sb.append("AT+");
  		sb.append("3");
  		sb.append(relNum);
  		sb.append("IW");
		sb.append(tempSecureCode);
  		sb.append("\n");

  		String message = sb.toString();
  		byte[] outmsgBuffer = message.getBytes();
       	try {
            outStream.write(outmsgBuffer);
            outStream.flush();
       	} catch (IOException e) {
            myDialog();
        }
  	}
  	
  	/**
  	 * Operation 1 when the toggle is checked, 2 when it is not; e.g. relay 5 checked sends
  	 * "AT+15IW" + code + "\n".
  	 */
  	private void powerOnOff(final char relais, ToggleButton togglebutton) {
  		StringBuilder sb = new StringBuilder();
  		String message;
  		char relNum = (char)(48 + relais);

       	if (togglebutton.isChecked()) {
  	  		sb.append("AT+");
  	  		sb.append("1");
  	  		sb.append(relNum);
  	  		sb.append("IW");
			sb.append(tempSecureCode);
  	  		sb.append("\n");
       		message = sb.toString();
       	} else {
      	  	sb.append("AT+");
      	  	sb.append("2");
      	  	sb.append(relNum);
      	  	sb.append("IW");
			sb.append(tempSecureCode);
      	  	sb.append("\n");
       		message = sb.toString();
       	}
  		
  		byte[] outmsgBuffer = message.getBytes();
       	try {
            outStream.write(outmsgBuffer);
            outStream.flush();
       	} catch (IOException e) {
            myDialog();
        }
  	}
    
	/**
	 * Runs on a worker thread. It opens RFCOMM channel 1 through the hidden createRfcommSocket
	 * method, starts the reader thread and sends the startup command, returning 1 only when that
	 * write succeeds.
	 */
	public int prepareBluetooth() {
		InputStream tmpIn = null;
        OutputStream tmpOut = null;
        StringBuilder sb = new StringBuilder();
        // Discovery slows down a connection, so it is stopped before connecting.
        mBluetoothAdapter.cancelDiscovery();        
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

        btSocket = null;
        try {
        	btSocket = (BluetoothSocket) device.getClass().getMethod( "createRfcommSocket",
        													new Class[] {int.class}).invoke(device,1);
        	btSocket.connect();
        } catch (Exception e1) {
        	// After a failed connect, Bluetooth is turned off, then after one second re-enabling
        	// is requested; onActivityResult then rebuilds the selection dialog.
        	endBluetooth();
        	MbxRc1Activity.this.runOnUiThread(new Runnable() {
        		public void run() {
					if (mBluetoothAdapter.isEnabled())mBluetoothAdapter.disable();
					Toast.makeText(MbxRc1Activity.this, R.string.dev_notfound, Toast.LENGTH_SHORT).show();
					try {
						Thread.sleep( 1000 );
					} catch (InterruptedException e) {}
					if (!mBluetoothAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					}
        		}
			});
        	return 0;
        }
       	try {
           	tmpOut 		= btSocket.getOutputStream();
           	tmpIn  		= btSocket.getInputStream();
       	} catch (IOException e1) {}
        // If getting the streams failed, they stay null and the startup write below throws.
        outStream 	= tmpOut;
        inpStream 	= tmpIn;
       	// The flag must be set before NewStart, or the reader loop would exit at once.
       	tsthread = true;
        NewStart();
 
       	// Operation 4 with relay digit 0 and a fixed code in place of the device-specific one.
       	sb.append("AT+");
  		sb.append("4");
  		sb.append("0");
  		sb.append("IW");
  		sb.append("AF83D2CC"); //startup code
  		sb.append("\n");
  		message = sb.toString();
  		byte[] outmsgBuffer = message.getBytes();
       	// This local shadows the field; the caller stores the returned value into the field.
       	int rstat = 0;
       	try {
            outStream.write(outmsgBuffer);
            outStream.flush();
            rstat = 1;
        } catch (IOException e) {}
	    return rstat;
     }

	/**
	 * Clearing the flag stops the reader loop, and closing the socket ends its blocking read; with
	 * no socket only the flag changes.
	 */
	private void endBluetooth() {
       	tsthread = false;
        if (btSocket!=null) {
           	try     {
           		btSocket.close();
           	} catch (IOException e) {}
        }
	 }
}
