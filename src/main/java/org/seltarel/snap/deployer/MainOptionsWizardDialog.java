/*
 * Offers four exclusive radio choices, with the first selected by default, and on Next turns the
 * choice into the next page. WAR or directory deployment opens the key pair page with the WAR
 * flag; listing or removal opens the list page with its remove flag. Only three buttons are kept
 * as fields, since the fourth is selected exactly when the other three are not. Back sends the
 * user to the welcome page.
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
import org.eclipse.swt.widgets.Shell;

/**
 * Second page of the wizard: the four things the wizard can do. Next opens the page of the chosen
 * one.
 */
public class MainOptionsWizardDialog extends TitleAreaDialog {

	private Button deployWar;
	private Button packWebapp;
	private Button listApps;
	private SnapDeployer win;

	public MainOptionsWizardDialog(Shell parentShell, SnapDeployer win) {
		super(parentShell);
		this.win = win;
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
		this.setMessage("Choose what to do.");
		this.setTitleImage(img);

		Label description = new Label(container, SWT.NONE);
		description.setBounds(15, 27, 450, 15);
		description.setText("Please choose one of the following options:");

		deployWar = new Button(container, SWT.RADIO);
		deployWar.setBounds(40, 60, 420, 20);
		deployWar.setText("Sign and deploy a web application archive (WAR file)");
		// A default choice means Next always has one selected option to act on.
		deployWar.setSelection(true);

		packWebapp = new Button(container, SWT.RADIO);
		packWebapp.setBounds(40, 90, 420, 20);
		packWebapp.setText("Pack, sign and deploy a web application directory");

		listApps = new Button(container, SWT.RADIO);
		listApps.setBounds(40, 120, 420, 20);
		listApps.setText("List the deployed web applications");

		// Radio buttons sharing a parent deselect each other in SWT, so this one's state follows
		// from the other three and needs no field.
		Button removeApps = new Button(container, SWT.RADIO);
		removeApps.setBounds(40, 150, 420, 20);
		removeApps.setText("Remove deployed web applications");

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
				Point p = getShell().getLocation();
				close();
				// The welcome page opens where the parent shell is, so the location goes there.
				getParentShell().setLocation(p);
				win.openMainWizardDialog();
			}
		});
		Button next = this.getButton(IDialogConstants.NEXT_ID);
		next.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The choices are read before close() disposes them.
				boolean war = deployWar.getSelection();
				boolean pack = packWebapp.getSelection();
				boolean list = listApps.getSelection();
				// Passed on so the next page opens where this one was.
				Point p = getShell().getLocation();
				close();
				// Example: with the directory option chosen, war is false and pack true, so the
				// key pair page opens with isWar false and later leads to the webapp directory
				// page.
				if (war || pack) {
					win.openKeyGenDialog(p, war);
				} else {
					// Choosing list gives canRemove false; choosing Remove leaves list false and
					// so gives canRemove true.
					win.openListAndRemoveDialog(p, !list);
				}
			}
		});
	}

	protected Point getInitialSize() {
		return new Point(500, 375);
	}
}
