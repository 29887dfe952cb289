/*
 * Runs one step of a wizard that gathers a web application directory, a P2P URL, an application
 * context and an admin password. It then has SnapDeployer pack that directory and hands the
 * resulting WAR path to the sign-and-deploy step. createDialogArea lays out the fields at fixed
 * pixel positions, and createButtonsForButtonBar wires Back, Next and Cancel. Next stays disabled
 * until the Browse directory chooser returns a path. Back and Next both read the shell location
 * before closing, so the following dialog can open in the same place.
 */
package org.seltarel.snap.deployer;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TransformChooserDialog extends TitleAreaDialog {

	private  Text p2pUrl;
	private  Text appCtx;
	private  Text webappDirText;
	private  Text passwd;
	private Button next;
	/**
	 * Owning deployer window, used to open the neighbouring wizard steps and the error dialog.
	 */
	private SnapDeployer win;
	
	public TransformChooserDialog(Shell parentShell, SnapDeployer win) {
		super(parentShell);
		this.win = win;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		super.getShell().setText("Snap Deployer");
		// The relative path is resolved against the process working directory; the dispose
		// listener frees the image with the shell, since SWT images hold native resources.
		Image img = new Image(super.getShell().getDisplay(), "./images/snap_installer.jpg");
		super.getShell().setImage(img);
		super.getShell().addDisposeListener(e -> img.dispose());
		
		this.setTitle("SNAP Web Application Signer and Deployer Wizard");
		this.setMessage("Choose web application directory to be packed, signed and deployed into SNAP.");
		this.setTitleImage(img);

		Label description = new Label(container, SWT.NONE);
		description.setBounds(15, 17, 450, 28);
		description.setText("Please choose the web application's directory to be packed, signed and deployed into SNAP, as well as its\n" +
				"P2P URL identifier:");

		webappDirText = new Text(container, SWT.BORDER);
		webappDirText.setBounds(118, 63, 272, 20);

		Label dirLabel = new Label(container, SWT.NONE);
		dirLabel.setBounds(47, 65, 92, 20);
		dirLabel.setText("Webapp dir:");

		Button browseButton = new Button(container, SWT.NONE);
		browseButton.setBounds(396, 62, 54, 23);
		browseButton.setText("Browse...");

		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				String value = onBrowse_click();
				// A cancelled chooser returns null, which leaves both the field and the Next
				// button unchanged.
				if (value != null) {
					webappDirText.setText(value);
					next.setEnabled(true);
				}
			}
		});

		Label urlLabel = new Label(container, SWT.NONE);
		urlLabel.setBounds(22, 92,92, 15);
		urlLabel.setText("Application's URL:");

		p2pUrl = new Text(container, SWT.BORDER);
		p2pUrl.setText("p2p://");
		p2pUrl.setBounds(118, 90, 272, 20);

		Label contextLabel = new Label(container, SWT.NONE);
		contextLabel.setBounds(40, 117,70, 15);
		contextLabel.setText("App. context:");

		appCtx = new Text(container, SWT.BORDER);
		appCtx.setBounds(118, 115, 272, 20);

		Label passwordLabel = new Label(container, SWT.NONE);
		passwordLabel.setBounds(25, 144,92, 15);
		passwordLabel.setText("Admin Password:");

		// SWT.PASSWORD masks the typed characters.
		passwd = new Text(container, SWT.BORDER | SWT.PASSWORD);
		passwd.setBounds(118, 142, 272, 20);

		Label separator = new Label(container, SWT.SEPARATOR|SWT.HORIZONTAL);
		separator.setBounds(7, 200, 485, 5);
		return area;
	}

	/**
	 * Returns the chosen directory path, or null when the chooser is cancelled or throws; a thrown
	 * exception is only printed.
	 */
	protected String onBrowse_click() {
		try {
			DirectoryDialog directoryChooser = new DirectoryDialog(getShell(), SWT.OPEN);
			return directoryChooser.open();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.BACK_ID, IDialogConstants.BACK_LABEL,
			false);
		createButton(parent, IDialogConstants.NEXT_ID, IDialogConstants.NEXT_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
				false);
		Button cancel = this.getButton(IDialogConstants.CANCEL_ID);
		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				close();
			}
		});
		Button back = this.getButton(IDialogConstants.BACK_ID);
		back.setEnabled(true);
		back.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The shell is gone after close(), so read its location first
				Point p = getShell().getLocation();
				close();
				win.openKeyGenDialog(p, false);
			}
		});

		// Kept in a field because the Browse listener in createDialogArea enables it later; the
		// field is set before any click can reach that listener.
		this.next = this.getButton(IDialogConstants.NEXT_ID);
		// Typing a directory by hand does not enable Next; only a successful Browse does.
		this.next.setEnabled(false);
		this.next.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				String directory = webappDirText.getText();
				String appContext = appCtx.getText();
				String p2p = p2pUrl.getText();
				String password = passwd.getText();

				try {
					// On a failure the dialog closes and the error is shown, as the sign-and-deploy
					// dialog does; the WAR path below is only used once packing worked.
					win.transformIntoSnapApp(directory, appContext);
				} catch (Exception ex) {
					ex.printStackTrace();
					close();
					win.openErrorDialog();
					return;
				}

				// The location must be read before close(), because the shell is gone afterwards.
				Point p = getShell().getLocation();
				close();
				// The WAR path comes from the context alone, e.g. appContext "shop" gives
				// "./storage/shop.war" on a "/" separator system; an empty context gives
				// "./storage/.war".
				win.openSignAndDeployWarFileDialog(p, "." + File.separator + "storage" + File.separator + appContext + ".war", p2p, password);
			}
		});
	}

	/**
	 * Fixed 500 by 375 pixel size; the absolute bounds above, such as the 485-pixel separator, are
	 * laid out for this width.
	 */
	protected Point getInitialSize() {
		return new Point(500, 375);
	}
}
