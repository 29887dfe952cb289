/*
 * Shows whether the administrator's key pair was found. When it was not, Next generates one and
 * reports progress on a bar that exists only in that case. Next then closes this page and opens
 * the WAR page or the webapp directory page, depending on isWar; Back returns to the options page
 * and Cancel just closes. Each move hands the current shell location to win, so the next page
 * opens at the same place.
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Key pair page. It tells whether keystore.rsa was found; when it was not, Next first generates a
 * new pair, shown on the progress bar, and then goes on to the WAR or the webapp directory page.
 */
public class KeyGenWizardDialog extends TitleAreaDialog {

	/**
	 * Null when keyStoreFound is true; the Next listener uses it only when the key store was
	 * missing, the same case that creates it.
	 */
	private ProgressBar progressBar;
	private boolean keyStoreFound;
	private boolean isWar;
	private SnapDeployer win;

	public KeyGenWizardDialog(Shell parentShell, SnapDeployer win, boolean keyStoreFound, boolean isWar) {
		super(parentShell);
		this.win = win;
		this.keyStoreFound = keyStoreFound;
		this.isWar = isWar;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		super.getShell().setText("Snap Deployer");
		Image img = new Image(super.getShell().getDisplay(), "./images/snap_installer.jpg");
		super.getShell().setImage(img);
		super.getShell().addDisposeListener(e -> img.dispose());

		this.setTitle("SNAP Web Application Signer and Deployer Wizard");
		this.setMessage("Administrator's public/private key pair.");
		this.setTitleImage(img);

		Label description = new Label(container, SWT.NONE);
		description.setBounds(15, 27, 450, 75);
		if (keyStoreFound) {
			description.setText("Your key pair was found in keystore.rsa and will be used to sign\n" +
					"the web application.\n\nPlease press 'Next' to go on.");
		} else {
			description.setText("No key pair was found in keystore.rsa, so a new pair will\n" +
					"automatically be generated and saved there.\n\nPlease press 'Next' to generate it.");
			// With range 0 to 100, a value of 50 shows the bar half full.
			progressBar = new ProgressBar(container, SWT.NONE);
			progressBar.setBounds(50, 151, 395, 10);
			progressBar.setMinimum(0);
			progressBar.setMaximum(100);
		}

		Label separator = new Label(container, SWT.SEPARATOR|SWT.HORIZONTAL);
		separator.setBounds(7, 200, 485, 5);
		return area;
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
		back.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Same pattern as Next: read the location, close, then reopen the options page
				// there.
				Point p = getShell().getLocation();
				close();
				win.openMainOptionsDialog(p);
			}
		});
		Button next = this.getButton(IDialogConstants.NEXT_ID);
		next.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// A failed generation prints the stack trace, closes this page and shows the error
				// page; the return keeps the wizard from moving on without a key pair.
				if (!keyStoreFound) {
					try {
						// Called inside the listener, so this page stays open until the call
						// returns or throws.
						win.generateKeyPair(progressBar);
					} catch (Exception e) {
						e.printStackTrace();
						close();
						win.openErrorDialog();
						return;
					}
				}
				// The location is read before close(), which disposes the shell.
				Point p = getShell().getLocation();
				close();
				if (isWar) {
					win.openWarDeploymentDialog(p);
				} else {
					win.openTransformWebappDialog(p);
				}
			}
		});
	}

	protected Point getInitialSize() {
		return new Point(500, 375);
	}
}
