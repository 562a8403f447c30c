/*
 * Runs a three-page signing wizard inside a browser applet: the user picks a key store (Windows
 * store, PKCS#11 token, or JKS/PKCS12 file), then a certificate with an RSA key, then signs the
 * Base64 data given as a page parameter and delivers the result. buttonNextClick and
 * buttonBackClick drive a CardLayout whose cards are added in Store, Key, Process order, matching
 * currentPage values 0, 1 and 2, so next, previous, first and last land on the intended page.
 * loadStorage fills certificates and, through checkKeys, may pick the key on its own and set
 * bypassKeyPage to skip the Key page; otherwise loadKeys lists candidates and loadKey reads the
 * chosen one. processData signs through ElDCStandardServer with two sign operation handlers and
 * caches data and signature so a retry only resends. postDataToURL then delivers the signature by
 * HTTP POST to DataURL, by navigating to GoURL, or both.
 */
package com.obnorix.dc.applet;

import com.obnorix.ElBase64;
import com.obnorix.dc.ElDCStandardServer;
import com.obnorix.dc.handlers.ElDCPKCS7SignOperationHandler;
import com.obnorix.dc.handlers.ElDCX509SignOperationHandler;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.security.auth.login.LoginException;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

import sun.security.pkcs11.SunPKCS11;

// The applet works in three stages:
// 1) getting the key for signing (if the applet needs it)
// 2) obtaining the data for signing
// 3) signing the data and posting back the result

// Data in applet parameters is an inline data,
// encoded with Base64
// DataURL is the URI of the server the signed data is posted to.
// The URI will take SessionID parameter
// GoURL is the URI a browser should be navigated to after the result
// has been saved. SessionID parameter will be sent with it; if no
// DataURL is given, the signed data is sent with it too.

public class ElDCServerApplet extends JApplet {
	private static final long serialVersionUID = 1L;
	
	// Controls
	protected CardLayout layout;
	/**
	 * Holds the three page cards shown through layout; init adds them last, in Store, Key, Process
	 * order, and that order is what the handlers' next, previous, first and last calls depend on.
	 */
	protected JPanel panelContent;
	protected JPanel panelButtons;
	protected JButton buttonNext;
	protected JButton buttonBack;
	protected JPanel panelStore;
	protected JLabel labelStorage;
	protected JRadioButton radioWindows;
	protected JRadioButton radioToken;
	protected JRadioButton radioFile;
	/**
	 * Lists token names with the PKCS11Prefix stripped; loadToken adds the prefix back to find the
	 * provider.
	 */
	protected JComboBox comboToken;
	/**
	 * The sorted model behind comboToken, so tokens appear in case-insensitive alphabetical order
	 * however the providers are registered.
	 */
	protected TokensComboBoxModel modelTokens;
	protected JLabel labelTokenPassword;
	/**
	 * The PIN typed here is used both to load the PKCS11 store and as the key password inside
	 * checkKeys.
	 */
	protected JPasswordField textTokenPassword;
	protected JLabel labelFileName;
	protected JTextField textFileName;
	protected JLabel labelFileNameNote;
	protected JButton buttonBrowse;
	protected JLabel labelFilePassword;
	/**
	 * Store password for JKS and PKCS12 files; loadKey also reads this field as the key password
	 * whenever keyPasswordSupported is false.
	 */
	protected JPasswordField textFilePassword;
	protected JPanel panelKey;
	protected JLabel labelCertificates;
	protected JTable tableCertificates;
	protected DefaultTableModel tableModel;
	protected JScrollPane scrollerCertificates;
	protected JLabel labelKeyPassword;
	/**
	 * Shown on the Key page only when keyPasswordSupported is true, which happens only after a JKS
	 * store is loaded.
	 */
	protected JPasswordField textKeyPassword;
	protected JPanel panelProcess;
	protected JLabel labelProcess;
	protected JLabel labelKeyInfo;
	protected JLabel labelSubject;
	protected JLabel labelSubjectText;
	protected JLabel labelIssuer;
	protected JLabel labelIssuerText;
	protected JLabel labelUrlInfo;
	protected JLabel labelUrlText;
	protected JLabel labelReady;
	protected JLabel labelProgress;
	protected JLabel labelProgressText;
	
	// Work data
	protected int currentPage = 0;
	/**
	 * bypassKeyPage is set by checkKeys when exactly one usable key is found and can be read with
	 * the store password; keyPasswordSupported is set only by loadJKS and reset by loadStorage.
	 */
	protected boolean bypassKeyPage = false, keyPasswordSupported = false;
	/**
	 * The store opened by one of the load methods; it stays set until signing succeeds, when
	 * processData drops it together with the key and certificate.
	 */
	protected KeyStore certificates;
	protected Key signingKey;
	protected Certificate signingCert;
	/**
	 * Decoded input and the produced signature are kept between clicks, so a retry after a failed
	 * post skips decoding and signing; only init resets them.
	 */
	protected byte[] data;
	protected byte[] signature;
	/**
	 * False when no tokens exist or when the Token parameter fixes the choice;
	 * enableTokenStorageControls uses it to keep the combo locked.
	 */
	protected boolean tokenSelectionEnabled;
	
	/**
	 * These indexes match the order in which init adds the cards to panelContent.
	 */
	protected static final int PAGE_STORE = 0;
	protected static final int PAGE_KEY = 1;
	protected static final int PAGE_PROCESS = 2;
	
	protected static final String PAGE_STORE_NAME = "Store";
	protected static final String PAGE_KEY_NAME = "Key";
	protected static final String PAGE_PROCESS_NAME = "Process";
	
	protected static String BUTTON_BACK_TEXT = "< Back";
	protected static String BUTTON_NEXT_TEXT = "Next >";
	protected static String BUTTON_FINISH_TEXT = "Finish";
	protected static String BUTTON_AGAIN_TEXT = "Try Again";
	/**
	 * The %d is filled by loadKeyInfo with the real step number, which depends on whether the Key
	 * page is skipped.
	 */
	protected static String STEP_KEYINFO_TEXT = "Step %d. Sign the data and send the result";
	protected static String STEP_PROGRESS_TEXT = "Step %d. Progress:";
	protected static String PROGRESS_LOADING_TEXT = "loading the data...";
	/**
	 * The %d here receives the character length of the Base64 parameter, not the decoded size.
	 */
	protected static String PROGRESS_DECODING_TEXT = "loaded %d bytes; decoding the data...";
	protected static String PROGRESS_SIGNING_TEXT = "decoded %d bytes; signing the data...";
	protected static String PROGRESS_SENDING_TEXT = "sending the signature...";
	protected static String PROGRESS_SUCCEEDED_TEXT = "SUCCEEDED (%d bytes sent)";
	protected static String PROGRESS_FAILED_TEXT = "FAILED";
	
	/**
	 * Column 0 must stay the alias, since loadKey reads the alias of the selected row from that
	 * column.
	 */
	protected String[] columns = {"Alias", "Subject", "Issuer"};
	/**
	 * PKCS11 providers are registered under this prefix followed by the token name, which is how
	 * token names are found and looked up.
	 */
	protected static final String PKCS11Prefix = "SunPKCS11-";
	
	/**
	 * Empty listener base; each anonymous subclass in init overrides actionPerformed to forward
	 * the event.
	 */
	protected class ActionAdapter implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent event) {
		}
		
	}
	
	/**
	 * Filters the file chooser by extension, comparing case-insensitively.
	 */
	protected class ElExtensionFileFilter extends FileFilter {

	    protected String[] extensions;
	    protected String title;
	    	    
	    /**
	     * Extensions are lowercased once here, so accept can compare with plain equals against the
	     * lowercased file extension.
	     */
	    public ElExtensionFileFilter(String title, String[] extensions) {
	    	this.extensions = new String[extensions.length];
	    	for (int i=0; i<extensions.length; i++) {
	    		this.extensions[i] = extensions[i].toLowerCase();
	    	}
	    	this.title = title;
	    }


		public boolean accept(File aFile) {
			// Directories must pass the filter or the user could not navigate into them.
			if (aFile.isDirectory()) {
				return true;
			}
		
			String filename = aFile.getName();
			if ((filename == null) || (filename.length() == 0)) {
				return false;
			}

			// Rejects names with no dot, a leading dot or a trailing dot: "store.P12" yields "p12"
			// and passes, while ".jks" (dot at 0) and "store." (dot at the end) fail.
			int dotPosition = filename.lastIndexOf('.');
			if ((dotPosition <= 0) || (dotPosition == filename.length() - 1)) {
				return false;
			}
		
			String extension = filename.substring(dotPosition+1).toLowerCase();		
			for (int i=0; i<this.extensions.length; i++) {
				if (this.extensions[i].equals(extension)) {
					return true;
				}
			}
			return false;
		}

		public String getDescription() {
			return this.title;
		}
	}
	
	// MODEL FOR SMARTCARDS
	
	protected class TokensComboBoxModel extends DefaultComboBoxModel {

		private static final long serialVersionUID = 1L;
		
		/**
		 * Binary search over the case-insensitively sorted items: returns the index of a matching
		 * item if one is probed, otherwise the insertion point that keeps order. With items a, c,
		 * e and obj d: pos 1 gives c<d so start 2; pos 2 gives e>d so end 1; the loop stops and 2
		 * is returned. An empty model returns 0.
		 */
		protected int find(Object obj) {
			
			int start = 0, end = getSize() - 1;
			int comparison, pos;
			
			while (start <= end) {
			
				pos = (start + end) >> 1;

				comparison = ((String) getElementAt(pos)).compareToIgnoreCase((String) obj);
				if (comparison < 0) {
					start = pos + 1;
				} else {
					end = pos - 1;
					if (comparison == 0) {
						start = pos;
					}
				}					
			}
			return start;
		}
		
		/**
		 * Routing through insertElementAt keeps the list sorted for items added by
		 * JComboBox.addItem as well.
		 */
		public void addElement(Object obj) {
			insertElementAt(obj, getSize());
		}
		
		/**
		 * Exact case-insensitive lookup: find gives the candidate position, and -1 is returned if
		 * that is past the end or holds a different name, so "C" among a, c, e gives 1 while "d"
		 * gives -1.
		 */
		public int getIndexOf(Object obj) {
			int idx;
			idx = find(obj);
			if (idx == getSize()) return -1;
			if (((String) getElementAt(idx)).compareToIgnoreCase((String) obj) != 0) {
				return -1;
			}
			return idx;
		}
		
		/**
		 * The index argument is ignored; the element always goes to the sorted position computed
		 * by find.
		 */
		public void insertElementAt(Object obj, int index) {
			int pos;
			pos = find(obj);
			super.insertElementAt(obj, pos);
		}				
	}
	
	// TABLE for certificates
	protected class CertificatesTableModel extends DefaultTableModel {

		private static final long serialVersionUID = 1L;

		/**
		 * Starts with the given column headers and zero rows; loadKeys adds the rows.
		 */
		public CertificatesTableModel(String[] columns) {
			super(columns, 0);
		}
		
		/**
		 * Cells are read-only, so the table serves only to select a certificate row.
		 */
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	}

	// INITIALIZATION
	
	@Override
	public void init() {
		
		// Reset the data (to force a fresh pass, if need be)
		this.data = null;
		this.signature = null;
		
		// Set up the applet
		Color appletColor;
		// The COLOR parameter, or white, becomes the background of every panel and of the radio
		// buttons.
		appletColor = getColor();
		
		this.layout = new CardLayout();
		this.panelContent = new JPanel(this.layout, false);
		// JApplet's content pane uses BorderLayout, so the cards fill the centre and the button
		// bar below goes south.
		add(this.panelContent);
		
		this.panelButtons = new JPanel(true);
		this.buttonBack = new JButton(BUTTON_BACK_TEXT);
		// Both wizard buttons only forward to buttonBackClick and buttonNextClick, where the page
		// logic lives.
		this.buttonBack.addActionListener( new ActionAdapter() {

			public void actionPerformed(ActionEvent event) {
				buttonBackClick(event.getSource());
			}
		
		});
		this.panelButtons.add(this.buttonBack);
		this.buttonNext = new JButton(BUTTON_NEXT_TEXT);
		this.buttonNext.addActionListener(new ActionAdapter() { 
			public void actionPerformed(ActionEvent event) {
				buttonNextClick(event.getSource());
			}
		
		});
		this.panelButtons.add(this.buttonNext);
		this.panelButtons.setBackground(appletColor);
		add(this.panelButtons, BorderLayout.SOUTH);
		
		// A null layout means every control is placed by the absolute bounds set below.
		this.panelStore = new JPanel(null, true); 
		this.panelStore.setBackground(appletColor);

		this.labelStorage = new JLabel("Step 1. Select a key or certificate storage");
		this.labelStorage.setBounds(10, 0, 250, 14);
		this.panelStore.add(this.labelStorage);
		
		this.radioWindows = new JRadioButton("Windows certificate storage");
		this.radioWindows.setBounds(25, 25, 200, 18);
		this.radioWindows.setBackground(appletColor);
		// Each radio button enables only the controls of its own storage kind and disables the
		// others.
		this.radioWindows.addActionListener(new ActionAdapter() {
	
			public void actionPerformed(ActionEvent event) {
				enableTokenStorageControls(false);
				enableFileStorageControls(false);
			}
		
		});
		this.panelStore.add(this.radioWindows);
		
		this.radioToken = new JRadioButton("Cryptographic token or smart card");
		this.radioToken.setBounds(25, 49, 250, 18);
		this.radioToken.setBackground(appletColor);
		this.radioToken.addActionListener(new ActionAdapter() {
			
			public void actionPerformed(ActionEvent event) {
				enableTokenStorageControls(true);
				enableFileStorageControls(false);
			}
		
		});
		this.panelStore.add(this.radioToken);
			
		this.radioFile = new JRadioButton("Certificate or key from a file");
		this.radioFile.setBounds(25, 102, 200, 18);
		this.radioFile.setBackground(appletColor);

		this.radioFile.addActionListener(new ActionAdapter() {
	
			public void actionPerformed(ActionEvent event) {
				enableTokenStorageControls(false);
				enableFileStorageControls(true);
			}
		
		});
		this.panelStore.add(this.radioFile);
		
		// The group keeps at most one storage kind selected, which loadStorage relies on when
		// choosing a loader.
		ButtonGroup group = new ButtonGroup();
		group.add(this.radioWindows);
		group.add(this.radioToken);
		group.add(this.radioFile);
		
		this.modelTokens = new TokensComboBoxModel(); 
		this.comboToken = new JComboBox<String>(this.modelTokens);
		this.comboToken.setBounds(50, 73, 200, 23);
		this.panelStore.add(this.comboToken);
		
	    this.labelTokenPassword = new JLabel("PIN:");
	    this.labelTokenPassword.setBounds(260, 75, 25, 14);
	    this.panelStore.add(this.labelTokenPassword);
	    
	    this.textTokenPassword = new JPasswordField("");
	    this.textTokenPassword.setBounds(287, 73, 120, 23);
	    this.panelStore.add(this.textTokenPassword);
		
	    this.labelFileName = new JLabel("File Name:");
	    this.labelFileName.setBounds(50, 128, 60, 14);
	    this.panelStore.add(this.labelFileName);
	    
		this.textFileName = new JTextField("");
		this.textFileName.setBounds(116, 126, 268, 23);
		this.panelStore.add(this.textFileName);
		
		this.buttonBrowse = new JButton("Browse...");
		this.buttonBrowse.setBounds(390, 126, 90, 23);
		this.buttonBrowse.addActionListener(new ActionAdapter() {
		
			public void actionPerformed(ActionEvent event) {
				buttonBrowseClick(event.getSource());
			}
		
		});
		this.panelStore.add(this.buttonBrowse);
		
		this.labelFileNameNote = new JLabel("(leave the field empty to use the default Java Key Store)");
		this.labelFileNameNote.setEnabled(false);
		this.labelFileNameNote.setBounds(116, 150, 320, 14);
		this.panelStore.add(this.labelFileNameNote);
				
	    this.labelFilePassword = new JLabel("Password:");
	    this.labelFilePassword.setBounds(50, 175, 65, 14);
	    this.panelStore.add(this.labelFilePassword);
	    
	    this.textFilePassword = new JPasswordField("");
	    this.textFilePassword.setBounds(116, 172, 120, 23);
	    this.panelStore.add(this.textFilePassword);
		
	    // The Windows option is preselected when allowed and holding an RSA key; otherwise it is
	    // disabled and cannot be picked.
	    if (useWindowsStorage()) {
	    	this.radioWindows.setSelected(true);
	    } else {
	    	this.radioWindows.setEnabled(false);
	    }
	    if (useTokenStorage()) {
	    	// Fills the combo from registered PKCS11 providers; the branches below then decide
	    	// whether the user may change the token.
	    	loadTokensList();
		    if (this.comboToken.getItemCount() == 0) {
		    	this.tokenSelectionEnabled = false;
		    } else {
		    	// A non-empty Token parameter pins the choice: the combo is locked, and an unknown
		    	// name empties the list so the token option gets disabled below.
		    	String name = getParameter("Token");
		    	if ((name != null) && (name.length() != 0)) {
		    	   this.tokenSelectionEnabled = false;
		    	   int idx = this.modelTokens.getIndexOf(name);
		    	   if (idx < 0) {
		    		   this.comboToken.removeAllItems();
		    	   } else {
		    		   this.comboToken.setSelectedIndex(idx);
		    		}
		    	} else {
		    		this.comboToken.setSelectedIndex(0);
		    		this.tokenSelectionEnabled = true;
		    	}
		    }
	    }
	    // The token option is preselected only when tokens remain and the Windows option is
	    // disabled, so Windows wins when both are available.
	    if (this.comboToken.getItemCount() > 0) {
	    	this.radioToken.setSelected(!this.radioWindows.isEnabled());
	    } else {
	    	this.radioToken.setEnabled(false);
	    }
	    enableTokenStorageControls(this.radioToken.isSelected());
	    this.radioFile.setEnabled(useFileStorage());
	    // File storage is the fallback choice only when neither other option is selected and the
	    // AllowFileStorage parameter permits it; if all three are disabled, nothing is selected.
	    if (!(this.radioWindows.isSelected() || this.radioToken.isSelected())) {
	    	if (this.radioFile.isEnabled()) {
	    	    this.radioFile.setSelected(true);
	    	}
	    }
	    enableFileStorageControls(this.radioFile.isSelected());
		
		this.panelKey = new JPanel(null, true);
		this.panelKey.setBackground(appletColor);
		
		this.labelCertificates = new JLabel("Step 2. Select a certificate to be used to sign the data");
		this.labelCertificates.setBounds(10, 0, 320, 14);
		this.panelKey.add(this.labelCertificates);
		
		this.tableModel = new CertificatesTableModel(this.columns);
		this.tableCertificates = new JTable(this.tableModel);
		// Single-row selection lets loadKey read exactly one alias.
		this.tableCertificates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.tableCertificates.setRowSelectionAllowed(true);
		this.tableCertificates.setColumnSelectionAllowed(false);
		this.scrollerCertificates = new JScrollPane(this.tableCertificates);
		this.scrollerCertificates.setBounds(10, 20, 480, 146);
		this.panelKey.add(this.scrollerCertificates);
		
	    this.labelKeyPassword = new JLabel("Key Password:");
	    this.labelKeyPassword.setBounds(10, 176, 100, 14);
	    this.panelKey.add(this.labelKeyPassword);

	    this.textKeyPassword = new JPasswordField();
	    this.textKeyPassword.setBounds(100, 173, 120, 23);
	    this.panelKey.add(this.textKeyPassword);
		
		this.panelProcess = new JPanel(null, true);
		this.panelProcess.setBackground(appletColor);
		
		this.labelProcess = new JLabel(STEP_KEYINFO_TEXT);
		this.labelProcess.setBounds(10, 0, 270, 14);
		this.panelProcess.add(this.labelProcess);
		
		this.labelKeyInfo = new JLabel("The data is to be signed with the following key:");
		this.labelKeyInfo.setBounds(50, 25, 270, 14);
		this.panelProcess.add(this.labelKeyInfo);
		
		this.labelSubject = new JLabel("Subject:");
		this.labelSubject.setBounds(70, 53, 50, 14);
		this.panelProcess.add(this.labelSubject);
		
		this.labelSubjectText = new JLabel("");
		this.labelSubjectText.setBounds(120, 53, 300, 14);
		this.panelProcess.add(this.labelSubjectText);
		
		this.labelIssuer = new JLabel("Issuer:");
		this.labelIssuer.setBounds(76, 74, 50, 14);
		this.panelProcess.add(this.labelIssuer);
		
		this.labelIssuerText = new JLabel("");
		this.labelIssuerText.setBounds(120, 74, 300, 14);
		this.panelProcess.add(this.labelIssuerText);
		
		this.labelUrlInfo = new JLabel("The signed data will be posted to the following URL:");
		this.labelUrlInfo.setBounds(50, 100, 300, 14);
		this.panelProcess.add(this.labelUrlInfo);
		
		// Shows DataURL, or GoURL when DataURL is empty, matching postDataToURL where GoURL then
		// carries the data itself.
		String url = getParameter("DataURL");
		if ((url == null) || (url.length() == 0)) {
			url = getParameter("GoURL");
		}
		this.labelUrlText = new JLabel(url);
		this.labelUrlText.setBounds(70, 125, 200, 14);
		this.panelProcess.add(this.labelUrlText);
		
		this.labelReady = new JLabel("Press the Finish button to sign the data and send the result.");
		this.labelReady.setBounds(50, 152, 400, 14);
		this.panelProcess.add(this.labelReady);
		
		this.labelProgress = new JLabel(STEP_PROGRESS_TEXT);
		this.labelProgress.setBounds(10, 180, 100, 14);
		this.panelProcess.add(this.labelProgress);
		// Progress labels stay hidden until Finish is pressed on the Process page.
		this.labelProgress.setVisible(false);
		
		this.labelProgressText = new JLabel("");
		this.labelProgressText.setBounds(120, 180, 200, 14);
		this.panelProcess.add(this.labelProgressText);
		this.labelProgressText.setVisible(false);
		
		this.panelContent.add(this.panelStore, PAGE_STORE_NAME);
		this.panelContent.add(this.panelKey, PAGE_KEY_NAME);
		this.panelContent.add(this.panelProcess, PAGE_PROCESS_NAME);
		
		// Next is usable only if at least one storage option survived the checks above; Back
		// starts disabled on the first page.
		this.buttonNext.setEnabled(this.radioWindows.isEnabled() || this.radioToken.isEnabled() || this.radioFile.isEnabled());
		this.buttonBack.setEnabled(false);
		this.layout.show(this.panelContent, PAGE_STORE_NAME);
		
	}
	
	/**
	 * Reads the COLOR parameter and falls back to white when it is missing or cannot be parsed.
	 */
	protected Color getColor() {
		Color color = Color.WHITE;
		
		String pval = getParameter("COLOR");
		
		if ((pval != null) && (pval.length() != 0)) {
			
			// A "#rrggbb" value is read as three hex pairs, so "#1A2B3C" gives r=26, g=43, b=60;
			// anything shorter than 7 characters stays white.
			if (pval.charAt(0) == '#') {
				if (pval.length() < 7) {
					return color;
				}
				
				try {

					int r, g, b;
					r = Integer.parseInt(pval.substring(1, 3), 16);
					g = Integer.parseInt(pval.substring(3, 5), 16);
					b = Integer.parseInt(pval.substring(5, 7), 16);
					
					color = new Color(r, g, b);
					
				} catch (Exception e) {
					return color;
				}
			} else {
				
				try {
					// Values without '#' go to Color.decode, which accepts forms such as
					// "0x1A2B3C" or a decimal number; a parse failure leaves white.
					color = Color.decode(pval);
				} catch (Exception e) {
					return color;
				}
				
			}
		}
		
		return color;		
	}
	
	// EVENT HANDLERS
	
	protected void buttonNextClick(Object sender) {
		
		// Advances from the current page; each step returns early without changing the page if its
		// load fails, since the load methods already showed the error.
		switch (this.currentPage) {
			case PAGE_STORE:
				// Clears key state from an earlier pass so a stale key is never carried into a new
				// store.
				this.signingKey = null;
				this.signingCert = null;
				this.certificates = null;
				if (!loadStorage()) {
					return;
				}
				// With a single auto-selected key, the Key card is skipped by jumping to the last
				// card, which is Process.
				if (this.bypassKeyPage) {
					loadKeyInfo();
					this.currentPage = PAGE_PROCESS;
					this.layout.last(this.panelContent);
					this.buttonNext.setText(BUTTON_FINISH_TEXT);
				} else {
					if (!loadKeys()) {
						return;
					}
					// The key password field appears only for JKS stores; for other stores loadKey
					// uses the file password.
					this.labelKeyPassword.setVisible(this.keyPasswordSupported);
					this.textKeyPassword.setVisible(this.keyPasswordSupported);
					this.currentPage = PAGE_KEY;
					this.layout.next(this.panelContent);
					this.buttonNext.setText(BUTTON_NEXT_TEXT);
				}
				this.buttonBack.setEnabled(true);
				break;
			
			case PAGE_KEY:
				// The key is read again from the selected row each time, so changing the row after
				// going back takes effect.
				this.signingKey = null;
				this.signingCert = null;
				if (!loadKey()) {
					return;
				}
				loadKeyInfo();
				this.currentPage = PAGE_PROCESS;
				this.layout.show(this.panelContent, PAGE_PROCESS_NAME);
				this.buttonNext.setText(BUTTON_FINISH_TEXT);
				break;
				
			case PAGE_PROCESS:
				// Both buttons are locked while processing; processData re-enables them according
				// to where it failed.
				this.buttonBack.setEnabled(false);
				this.buttonNext.setEnabled(false);
				this.labelProgress.setVisible(true);
				this.labelProgressText.setVisible(true);
				processData();
				break;
		}
		
	}
	
	protected void buttonBackClick(Object sender) {
		
		// Goes back one page; on the Process page the target depends on whether the Key page was
		// skipped.
		switch (this.currentPage) {
	
		case PAGE_KEY:
			this.currentPage = PAGE_STORE;
			this.layout.previous(this.panelContent);
			this.buttonBack.setEnabled(false);
			break;
			
		case PAGE_PROCESS:
			// When the Key page was skipped, Back returns straight to the first card.
			if (this.bypassKeyPage) {
				this.currentPage = PAGE_STORE;
				this.layout.first(this.panelContent);
				this.buttonBack.setEnabled(false);
			} else {
				this.currentPage = PAGE_KEY;
				this.layout.previous(this.panelContent);
			}
			// Replaces the Finish label shown on the Process page.
			this.buttonNext.setText(BUTTON_NEXT_TEXT);
			break;
		}
		
	}
	
	protected void buttonBrowseClick(Object sender) {
		
		JFileChooser chooser = new JFileChooser("");
		chooser.setDialogTitle("Open Certificate Storage");
		// Only the three storage filters are offered, with no all-files choice.
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.addChoosableFileFilter(new ElExtensionFileFilter("Java KeyStorages (*.jks)", new String[] {"jks"}));
		chooser.addChoosableFileFilter(new ElExtensionFileFilter("PFX Files (*.pfx, *.p12)", new String[] {"pfx", "p12"}));
		chooser.addChoosableFileFilter(new ElExtensionFileFilter("All Storages", new String[] {"jks", "pfx", "p12"}));
		if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			this.textFileName.setText(chooser.getSelectedFile().getPath());
		}
	}
	
	/**
	 * Dispatches to the loader for the selected storage kind; every loader reports errors itself
	 * and returns false, leaving certificates null.
	 */
	protected boolean loadStorage() {
		
		this.signingCert = null;
		this.signingKey = null;
		this.certificates = null;
		this.keyPasswordSupported = false;
		
		if ((this.radioWindows != null) && this.radioWindows.isSelected()) {
			return loadWindows();
		} else if ((this.radioToken != null) && this.radioToken.isSelected()) {
			// The token's name and PIN come straight from the combo and the PIN field.
			return loadToken((String) this.comboToken.getSelectedItem(), new String(this.textTokenPassword.getPassword()));
		} else {
			String filename = this.textFileName.getText();
			int dotPosition;
			
			char[] passchars = this.textFilePassword.getPassword();
			// An empty file name means the default JKS file named .keystore in the user's home
			// directory.
			if (filename.length() == 0) {
				
				String path = System.getProperty("user.home");
				if ((path == null) || (path.length() == 0)) {
					JOptionPane.showMessageDialog(null, "Cannot find default Java Key Store file");
					return false;
				}
				filename = path + System.getProperty("file.separator") + ".keystore";
				return loadJKS(filename, new String(passchars));
				
			} else {
				// The extension decides the format case-insensitively: "keys.P12" goes to loadPFX,
				// "keys.jks" to loadJKS, and any other extension is refused.
				dotPosition = filename.lastIndexOf('.');
				if ((dotPosition <= 0) || (dotPosition >= filename.length())) {
					JOptionPane.showMessageDialog(null, "Cannot determine the format of the key store because of no file extension");
					return false;
				}
				
				String ext = filename.substring(dotPosition + 1).toLowerCase();
				if (ext.equals("jks")) {
					return loadJKS(filename, new String(passchars));
				} else if (ext.equals("pfx") || ext.equals("p12")) {
					return loadPFX(filename, new String(passchars));
				} else {
					JOptionPane.showMessageDialog(null, "Cannot determine the format of the key store: unknown file extension");
					return false;
				}				
			}
		}
		
	}
	
	/**
	 * Opens a JKS file; only this loader marks keys as possibly needing their own password, so the
	 * Key page shows the key password field.
	 */
	protected boolean loadJKS(String filename, String password) {

		try {
			this.certificates = KeyStore.getInstance("JKS");
			this.certificates.load(new FileInputStream(filename), password.toCharArray());
			this.keyPasswordSupported = true;
			return checkKeys(password);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Failed to load the java key store.\nError: " + e.getMessage());
			this.certificates =  null;
		}		
		
		return false;
	}
	
	/**
	 * Opens a PKCS12 file; keyPasswordSupported stays false, so loadKey later reuses the file
	 * password for the key.
	 */
	protected boolean loadPFX(String filename, String password) {
		
		try {
			this.certificates = KeyStore.getInstance("PKCS12");
			this.certificates.load(new FileInputStream(filename), password.toCharArray());
			return checkKeys(password);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Failed to load the PFX file.\nError: " + e.getMessage());
			this.certificates =  null;
		}		
		
		return false;		
	}
	
	/**
	 * Finds the provider registered as the prefix plus the token name and opens its store with no
	 * stream, using the PIN as the store password.
	 */
	protected boolean loadToken(String name, String password) {
		
		Provider provider;
		try {
			provider = Security.getProvider(PKCS11Prefix + name);
			if (provider == null) {
				throw new Exception(String.format("cannot access provider %s", PKCS11Prefix + name));
			}
			this.certificates = KeyStore.getInstance("PKCS11", provider);
			this.certificates.load(null, password.toCharArray());
			return checkKeys(password);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Failed to open cryptographic token or smart card.\nError: " + e.getMessage());
			this.certificates = null;
		}
		
		return false;
	}
	
	/**
	 * Opens the current user's Windows store with no stream or password; checkKeys then asks for
	 * keys with an empty password.
	 */
	protected boolean loadWindows() {
		
		try {
			this.certificates = KeyStore.getInstance("Windows-MY");
			this.certificates.load(null, null);
			return checkKeys("");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Failed to open Windows certificate storage.\nError: " + e.getMessage());
			this.certificates = null;
		}
		
		return false;
	}
	
	/**
	 * Scans the store for key entries whose certificate is X.509 with an RSA public key. Exactly
	 * one such key readable with the store password sets signingKey, signingCert and
	 * bypassKeyPage. A second usable entry, or a key that needs its own password, returns true
	 * with nothing selected so the Key page is shown. No usable key returns false with a message.
	 */
	protected boolean checkKeys(String password) {
		
		String alias;
		Certificate cert = null;
		
		this.signingCert = null;
		this.signingKey = null;
		this.bypassKeyPage = false;
		
		if (this.certificates == null) {
			return false;
		}
		
		Enumeration<String> aliases;
		try {
			aliases = this.certificates.aliases();
		} catch (KeyStoreException e) { 
			JOptionPane.showMessageDialog(null, "Failed to get certificates list.\nError:" + e.getMessage());
			return false;
		}
		
		while (aliases.hasMoreElements()) {
			alias = aliases.nextElement();
			try {
				if (!this.certificates.isKeyEntry(alias)) {
					continue;
				}
				
				cert = this.certificates.getCertificate(alias);
				// The same RSA X.509 test is used by loadKeys and useWindowsStorage, so all three
				// agree on what counts as usable.
				if ((!(cert instanceof X509Certificate)) || (!((X509Certificate) cert).getPublicKey().getAlgorithm().equalsIgnoreCase("RSA"))) {
					continue;
				}
				
				// More than one usable key: the user has to choose on the key page
				if (this.signingKey != null) {
					this.signingCert = null;
					this.signingKey = null;
					this.bypassKeyPage = false;
					return true;
				}
				
				try {
					// The store password is tried as the key password; it fits when both are the
					// same, which lets the Key page be skipped.
					this.signingKey = this.certificates.getKey(alias, password.toCharArray());
					this.signingCert = this.certificates.getCertificate(alias);
					this.bypassKeyPage = true;
				} catch (UnrecoverableKeyException e) {
					// The key needs its own password, which is asked for on the key page
					return true;
				} catch (NoSuchAlgorithmException e) {
					// A key whose algorithm is unavailable is skipped, and the scan continues with
					// the next alias.
					continue;
				}
				
				
			} catch (KeyStoreException kse) {
				
			}
		}

		// Reached after a full scan; the key is null here when no alias was usable.
		if (this.signingKey == null) {
			JOptionPane.showMessageDialog(null, "The store does not contain a key which can be used to sign the data");
			return false;
		}

		return true;
	}
	
	/**
	 * Turns the file name, browse and password controls on or off together.
	 */
	protected void enableFileStorageControls(boolean status) {
		
		this.labelFileName.setEnabled(status);
		this.textFileName.setEnabled(status);
		this.buttonBrowse.setEnabled(status);
		this.labelFilePassword.setEnabled(status);
		this.textFilePassword.setEnabled(status);		
	}
	
	protected void enableTokenStorageControls(boolean status) {
		// The combo also needs tokenSelectionEnabled, so a pinned or empty token list stays locked
		// even when the token option is selected.
		this.comboToken.setEnabled(status && this.tokenSelectionEnabled);
		this.labelTokenPassword.setEnabled(status);
		this.textTokenPassword.setEnabled(status);
	}
	
	protected boolean loadKeys() {
		
		assert (this.certificates != null);
		// Clears old rows so returning to this page after another store does not mix entries.
		this.tableModel.setRowCount(0);
		String alias;
		Certificate cert;
		Enumeration<String> aliases;

		try {
			aliases = this.certificates.aliases();
		} catch (KeyStoreException e) { 
			JOptionPane.showMessageDialog(null, "Failed to get certificates list.\nError:" + e.getMessage());
			return false;
		}

		if (aliases != null) {
			while (aliases.hasMoreElements()) {
				alias = aliases.nextElement();
				try {
					if (!this.certificates.isKeyEntry(alias)) {
						continue;
					}
					
					cert = this.certificates.getCertificate(alias);
					// Only X.509 certificates with an RSA key are listed, each row holding alias,
					// subject and issuer.
					if ((cert instanceof X509Certificate) && ((X509Certificate) cert).getPublicKey().getAlgorithm().equalsIgnoreCase("RSA")) {
						String[] row = new String[3];
						row[0] = alias;
						row[1] = ((X509Certificate) cert).getSubjectX500Principal().getName();
						row[2] = ((X509Certificate) cert).getIssuerX500Principal().getName();
						this.tableModel.addRow(row);
					}					
					
				} catch (KeyStoreException e) {
					
				}
			}
		}
		
		if (this.tableModel.getRowCount() == 0) {
			JOptionPane.showMessageDialog(null, "The store does not contain certificates which can be used to sign the data");
			return false;
		}
		
		// The first row is preselected so Next works without a click.
		this.tableCertificates.setRowSelectionInterval(0, 0);
		
		return true;		
	}	
	
	/**
	 * Reads the private key and certificate of the selected row; each failure shows a message and
	 * keeps the user on the Key page.
	 */
	protected boolean loadKey() {
		
		int idx = this.tableCertificates.getSelectedRow();
		if (idx < 0) {
			JOptionPane.showMessageDialog(null, "You have to choose a certificate to be used to sign the data");
			return false;
		}
		
		String alias = (String) this.tableModel.getValueAt(idx, 0);
		// JKS stores use the key password field; every other store reuses the file password
		// field's value.
		char[] password = this.keyPasswordSupported ? this.textKeyPassword.getPassword() : this.textFilePassword.getPassword();
		
		try {
			
			this.signingKey = this.certificates.getKey(alias, password);
			this.signingCert = this.certificates.getCertificate(alias);
			
		} catch (UnrecoverableKeyException e) {
			JOptionPane.showMessageDialog(null, "Key password is invalid.\nError: " + e.getMessage());
			return false;
		} catch (NoSuchAlgorithmException e) {
			JOptionPane.showMessageDialog(null, "Algorithm needed to read the key is unknown.\nError: " + e.getMessage());
			return false;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Cannot get the key\nError: " + e.getMessage());
			return false;
		}
		
		// A null result or a non-private key, such as a secret key entry, fails this check.
		if (!(this.signingKey instanceof PrivateKey)) {
			JOptionPane.showMessageDialog(null, "The certificate does not contain a private key");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Shows the chosen certificate's subject and issuer; step numbers drop by one when the Key
	 * page was skipped, giving 2 and 3 instead of 3 and 4.
	 */
	protected void loadKeyInfo() {
		
		assert(this.signingCert != null);
		assert(this.signingKey != null);
		
		this.labelSubjectText.setText(((X509Certificate) this.signingCert).getSubjectX500Principal().getName());
		this.labelIssuerText.setText(((X509Certificate) this.signingCert).getIssuerX500Principal().getName());
		this.labelProcess.setText(String.format(STEP_KEYINFO_TEXT, this.bypassKeyPage ? 2 : 3));
		this.labelProgress.setText(String.format(STEP_PROGRESS_TEXT, this.bypassKeyPage ? 3 : 4));
	}
	
	/**
	 * Collects registered providers whose name starts with the prefix and adds the rest of the
	 * name; the sorted model orders them. Any exception leaves whatever was added so far.
	 */
	protected void loadTokensList() {
		this.comboToken.removeAllItems();
		try {
			Provider[] providers = Security.getProviders();
			if (providers != null) {
				for (int i=0; i<providers.length; i++) {
					String name = providers[i].getName();
					if (name.startsWith(PKCS11Prefix)) {
						this.comboToken.addItem(name.substring(PKCS11Prefix.length()));
					}
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Decodes, signs, then posts, each stage skipped if its result is already cached. Failing to
	 * decode or sign re-enables both buttons; a failed post leaves only Next enabled.
	 */
	protected boolean processData() {
		
		// The Data parameter is decoded only once per init, so a retry reuses the bytes.
		if (this.data == null) {
			
			this.labelProgressText.setText(PROGRESS_LOADING_TEXT);
			String pval = getParameter("Data");
			if ((pval == null) || (pval.length() == 0)) {
				JOptionPane.showMessageDialog(null, "No data to sign");
				this.labelProgressText.setText(PROGRESS_FAILED_TEXT);
				this.buttonBack.setEnabled(true);
				this.buttonNext.setEnabled(true);
				return false;
			}
			this.labelProgressText.setText(String.format(PROGRESS_DECODING_TEXT, pval.length()));
			try {
				this.data = ElBase64.decodeString(pval);
			} catch (IllegalArgumentException e) {
				JOptionPane.showMessageDialog(null, "Failed to decode the data.\nError: " + e.getMessage());
				this.data = null;
				this.labelProgressText.setText(PROGRESS_FAILED_TEXT);
				this.buttonBack.setEnabled(true);
				this.buttonNext.setEnabled(true);
				return false;
			}
		}

		// Signing happens only once; after a failed post the cached signature is sent again
		// without touching the key.
		if (this.signature == null) {
			
			this.labelProgressText.setText(String.format(PROGRESS_SIGNING_TEXT, this.data.length));
			
			ByteArrayInputStream dataBuf = new ByteArrayInputStream(this.data);
			ByteArrayOutputStream sigBuf = new ByteArrayOutputStream();			
			// The server reads the decoded data stream and writes the response into sigBuf using
			// the registered X.509 and PKCS7 sign handlers.
			ElDCStandardServer server = new ElDCStandardServer();
			ElDCX509SignOperationHandler opHandler;
			ElDCPKCS7SignOperationHandler opHandler7;
			
			try {
				opHandler = new ElDCX509SignOperationHandler();
				opHandler.setKeyStore(this.certificates);
				opHandler.setSigningCertificate(this.signingCert, this.signingKey);
				server.addOperationHandler(opHandler);
				opHandler7 = new ElDCPKCS7SignOperationHandler();
				opHandler7.setSigningCertificate(this.signingCert, this.signingKey);
				server.addOperationHandler(opHandler7);
				
				server.process(dataBuf, sigBuf);
				
			} catch (Exception e) {
				JOptionPane.showMessageDialog(null, "Failed to sign the data.\nError: " + e.getMessage());
				this.labelProgressText.setText(PROGRESS_FAILED_TEXT);
				this.buttonBack.setEnabled(true);
				this.buttonNext.setEnabled(true);
				return false;		
			}
			
			this.signature = sigBuf.toByteArray();
			// The provider is taken before the store reference is cleared, because it is needed
			// for the logout below.
			Provider provider = this.certificates.getProvider(); 
			this.signingKey = null;
			this.signingCert = null;
			this.certificates = null;
			// A PKCS11 token session is logged out once signing is done; a logout failure is
			// ignored since the signature already exists.
			if ((provider != null) && (provider instanceof SunPKCS11)) {
				try {
					((SunPKCS11) provider).logout();
				} catch (LoginException e) { }
			}
		}
		
		// posting
		this.labelProgressText.setText(PROGRESS_SENDING_TEXT);
		// Only the post is repeated on retry: Next becomes Try Again while the page stays on
		// Process, so the next click calls processData again.
		if (postDataToURL()) {
			this.labelProgressText.setText(String.format(PROGRESS_SUCCEEDED_TEXT, this.signature.length));
		} else {
			this.labelProgressText.setText(PROGRESS_FAILED_TEXT);
			this.buttonNext.setText(BUTTON_AGAIN_TEXT);
			this.buttonNext.setEnabled(true);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sends the signature: POST to DataURL if given, then navigation to GoURL if given, adding the
	 * Base64 signature as data when no POST happened. True means at least one delivery route
	 * completed.
	 */
	protected boolean postDataToURL() {
		
		boolean processed = false;
		
		URL url = null;
		String pval = getParameter("DataURL");
		if ((pval != null) && (pval.length() != 0)) {
			try {
				// Relative DataURL values resolve against the page's document base.
				url = new URL(getDocumentBase(), pval);
				
				// SessionID is appended URL-encoded as sessionid: DataURL "save?x=1" with
				// SessionID "a b" becomes "save?x=1&sessionid=a+b".
				pval = getParameter("SessionID");
				if ((pval != null) && (pval.length() != 0)) {
					String query = url.getQuery();
					StringBuilder builder = new StringBuilder(query == null ? "" : query);
					if (builder.length() != 0) {
						builder.append("&");
					}
					builder.append("sessionid=");
					builder.append(URLEncoder.encode(pval, "utf-8"));
					// The URL is rebuilt from its path plus the new query, so any fragment of the
					// original is not carried over.
					url = new URL(url, url.getPath() + "?" + builder.toString());
				}
				
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/xml");
				connection.setRequestProperty("Connection", "close");
				// Fixed-length streaming sends the exact signature size as the body length.
				connection.setFixedLengthStreamingMode(this.signature.length);
				OutputStream outStream = connection.getOutputStream();
				outStream.write(this.signature, 0, this.signature.length);
				outStream.flush();
				outStream.close();
				
				int code = connection.getResponseCode();
				// Any status other than 200 counts as failure, and GoURL is then not visited.
				if (code != HttpURLConnection.HTTP_OK) {
					JOptionPane.showMessageDialog(null, "Failed to post the data (" + this.signature.length + " bytes) to the HTTP server.\nHTTP Error: " + code + " " + connection.getResponseMessage());
					return false;
				}
				
				processed = true;
				
			} catch (MalformedURLException e) {
				JOptionPane.showMessageDialog(null, "Failed to parse DataURL parameter.\nError: " + e.getMessage()); 
				return false;
			} catch (IOException e) {
				// Also handles the encoding error from URLEncoder, since
				// UnsupportedEncodingException is an IOException.
				JOptionPane.showMessageDialog(null, "Failed to connect to " + url.toString() + ".\nError: " + e.getMessage());
				return false;
			}
			
		}

		// GoURL is visited after a successful POST, or instead of it when no DataURL is set.
		pval = getParameter("GoURL");
		if ((pval != null) && (pval.length() != 0)) { 
			try { 
				url = new URL(getDocumentBase(), pval);
				String query = url.getQuery();
				StringBuilder builder = new StringBuilder(query == null ? "" : query);
				String sessionID = getParameter("SessionID");
				if ((sessionID != null) && (sessionID.length() != 0)) {
					if (builder.length() != 0) {
						builder.append("&");
					}
					builder.append("sessionid=");
					builder.append(URLEncoder.encode(sessionID, "utf-8"));
				}
				// Without a POST, the signature travels in the GoURL query as URL-encoded Base64.
				if (!processed) {
					if (builder.length() != 0) {
						builder.append("&");
					}
					builder.append("data=");
					builder.append(URLEncoder.encode(ElBase64.encodeString(this.signature), "utf-8"));
				}
				url = new URL(url, url.getPath() + "?" + builder.toString());
				
				// Asks the browser to navigate; success is reported as soon as the request is
				// handed over.
				getAppletContext().showDocument(url);
				return true;
				
			} catch (MalformedURLException e) {
				JOptionPane.showMessageDialog(null, "Failed to parse GoURL parameter.\nError: " + e.getMessage()); 
				return false;
			} catch (UnsupportedEncodingException e) {
				return false;
			}
			
		}
		
		// Reached with no GoURL: success only if the POST went through.
		if (processed) {
			return true;
		}
		
		// Neither DataURL nor GoURL was set, so there is nowhere to deliver the signature.
		JOptionPane.showMessageDialog(null, "No URL specified to post the resulting data to.");
		return false;
	}
	
	
	/**
	 * Reports whether any PKCS11 provider is registered, and resets tokenSelectionEnabled to false
	 * as a side effect.
	 */
	protected boolean showTokenStorage() {
		
		Provider[] providers;
		this.tokenSelectionEnabled = false;
		try {
			providers = Security.getProviders();
			if (providers == null) {
				return false;
			}
			for (int i=0; i<providers.length; i++) {
				if (providers[i].getName().startsWith(PKCS11Prefix)) {
					return true;
				}
			}
		} catch (Exception e) {
			
		}
		
		return false;
	}
	
	/**
	 * A missing AllowFileStorage parameter allows file stores; a present value allows them only if
	 * it is "true" or "yes" in any case, so "no" or "1" disable them.
	 */
	protected boolean useFileStorage() {
		String val = getParameter("AllowFileStorage");
		if ((val != null) && !val.equalsIgnoreCase("true") && !val.equalsIgnoreCase("yes")) {
			return false;
		}
		return true;
	}

	/**
	 * Same rule as useFileStorage, applied to the AllowTokenStorage parameter.
	 */
	protected boolean useTokenStorage() {
		String val = getParameter("AllowTokenStorage");
		if ((val != null) && !val.equalsIgnoreCase("true") && !val.equalsIgnoreCase("yes")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Allows the Windows option only if the parameter permits it and the Windows store opens and
	 * holds at least one RSA key entry with an X.509 certificate.
	 */
	protected boolean useWindowsStorage() {
		KeyStore store;
		String alias;
		Certificate cert;
		Enumeration<String> aliases;
		
		String val = getParameter("AllowWindowsStorage");
		if ((val != null) && !val.equalsIgnoreCase("true") && !val.equalsIgnoreCase("yes")) {
			return false;
		}
		
		try {
			store = KeyStore.getInstance("Windows-MY");
			if (store == null) {
				return false;
			}
			store.load(null, null);
			
			// A provider reporting a version below 1.6 is treated as unusable.
			if (store.getProvider().getVersion() < 1.6) {
				return false;
			}
			
			aliases = store.aliases();
			
		} catch (Exception e) {
			return false;
		}
		
		// Stops at the first usable entry; entries that throw are skipped.
		while (aliases.hasMoreElements()) {
			alias = aliases.nextElement();
			try {
				if (!store.isKeyEntry(alias)) {
					continue;
				}
				
		        cert = store.getCertificate(alias);
		        if ((cert instanceof X509Certificate) && ((X509Certificate) cert).getPublicKey().getAlgorithm().equalsIgnoreCase("RSA")) {
			        return true;
			    }
				
			} catch (KeyStoreException kse) {
				
			}
		}
		return false;
	}

}
