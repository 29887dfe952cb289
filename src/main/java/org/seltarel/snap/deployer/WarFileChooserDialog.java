/*
 * Runs the wizard step that lets the user pick an existing WAR file, enter its P2P URL and an
 * admin password, and pass them to the sign-and-deploy step. Unlike the directory step, it does no
 * packing: Next forwards the chosen path unchanged. createDialogArea builds the fields at fixed
 * pixel positions, while createButtonsForButtonBar wires Back, Next and Cancel. Next starts
 * disabled and is enabled only after Browse returns a file. Back and Next read the shell location
 * before closing, so the following dialog opens in the same place.
 */
package org.seltarel.snap.deployer;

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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class WarFileChooserDialog extends TitleAreaDialog {

	private  Text p2pUrl;
	private  Text warFileText;
	private  Text passwd;
	private Button next;
	/**
	 * Owning deployer window, used to open the sign-and-deploy and key generation dialogs.
	 */
	private SnapDeployer win;
	
	public WarFileChooserDialog(Shell parentShell, SnapDeployer win) {
		super(parentShell);
		this.win = win;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		super.getShell().setText("Snap Deployer");
		// The image path is relative to the working directory, and the dispose listener frees it
		// together with the shell.
		Image img = new Image(super.getShell().getDisplay(), "./images/snap_installer.jpg");
		super.getShell().setImage(img);
		super.getShell().addDisposeListener(e -> img.dispose());
		
		this.setTitle("SNAP Web Application Signer and Deployer Wizard");
		this.setMessage("Choose web application archive to sign and deploy into SNAP.");
		this.setTitleImage(img);

		Label description = new Label(container, SWT.NONE);
		description.setBounds(15, 27, 450, 28);
		description.setText("Please choose the web application's file to be signed and deployed into SNAP, as well as its\n" +
				"P2P URL identifier:");

		warFileText = new Text(container, SWT.BORDER);
		warFileText.setBounds(118, 83, 272, 20);

		Label warFileLabel = new Label(container, SWT.NONE);
		warFileLabel.setBounds(59, 85,54, 20);
		warFileLabel.setText("WAR File:");

		Button browseButton = new Button(container, SWT.NONE);
		browseButton.setBounds(396, 82, 54, 23);
		browseButton.setText("Browse...");

		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				String value = onBrowse_click();
				// A null result means the chooser was cancelled, so the field and Next keep their
				// state.
				if (value != null) {
					warFileText.setText(value);
					next.setEnabled(true);
				}
			}
		});

		Label urlLabel = new Label(container, SWT.NONE);
		urlLabel.setBounds(22, 122,92, 15);
		urlLabel.setText("Application's URL:");

		p2pUrl = new Text(container, SWT.BORDER);
		p2pUrl.setText("p2p://");
		p2pUrl.setBounds(118, 120, 272, 20);

		Label passwordLabel = new Label(container, SWT.NONE);
		passwordLabel.setBounds(25, 162,92, 15);
		passwordLabel.setText("Admin Password:");

		passwd = new Text(container, SWT.BORDER | SWT.PASSWORD);
		passwd.setBounds(118, 160, 272, 20);

		Label separator = new Label(container, SWT.SEPARATOR|SWT.HORIZONTAL);
		separator.setBounds(7, 200, 485, 5);
		return area;
	}

	/**
	 * Offers only files matching "*.war" and returns the chosen path, or null on cancel or on an
	 * exception, which is printed.
	 */
	protected String onBrowse_click() {
		try {
			FileDialog fileChooser = new FileDialog(getShell(), SWT.OPEN);
			fileChooser.setFilterExtensions(new String[] {"*.war"});
			fileChooser.setFilterNames(new String[] {"Web Application Archive (*.war)"});
			return fileChooser.open();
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
		// Stored in a field so the Browse listener can enable it once a file is chosen.
		this.next = this.getButton(IDialogConstants.NEXT_ID);
		// A path typed by hand does not enable Next; only Browse does.
		this.next.setEnabled(false);
		this.next.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				String warFile = warFileText.getText();
				String p2p = p2pUrl.getText();
				String password = passwd.getText();
				
				// Read before close(), since the shell no longer exists afterwards.
				Point p = getShell().getLocation();
				close();
				win.openSignAndDeployWarFileDialog(p, warFile, p2p, password);
			}
		});
		Button back = this.getButton(IDialogConstants.BACK_ID);
		back.setEnabled(true);
		back.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Point p = getShell().getLocation();
				close();
				// Passes true, whereas the directory step passes false, when returning to the key
				// generation dialog.
				win.openKeyGenDialog(p, true);
			}
		});
	}

	/**
	 * Fixed 500 by 375 pixel size that the absolute widget bounds are laid out for.
	 */
	protected Point getInitialSize() {
		return new Point(500, 375);
	}
}
