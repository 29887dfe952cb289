/*
 * Builds the wizard's closing page: window title, icon and banner image, a fixed success text, a
 * separator, and a button bar holding only Finish, which closes the dialog. Widgets sit at
 * absolute pixel bounds sized for the 500 by 375 initial shell.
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
 * Last page of the wizard: the web application was signed and deployed. Finish closes it.
 */
public class FinishDialog extends TitleAreaDialog {

	public FinishDialog(Shell parentShell, SnapDeployer win) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		super.getShell().setText("Snap Deployer");
		// Loaded from a path relative to the working directory, so the wizard must start where
		// images/ is reachable.
		Image img = new Image(super.getShell().getDisplay(), "./images/snap_installer.jpg");
		super.getShell().setImage(img);
		// SWT images hold native resources that the garbage collector does not free, so the image
		// is disposed together with the shell.
		super.getShell().addDisposeListener(e -> img.dispose());

		this.setTitle("SNAP Web Application Signer and Deployer Wizard");
		this.setMessage("Web application signed and deployed.");
		this.setTitleImage(img);

		Label description = new Label(container, SWT.NONE);
		description.setBounds(15, 27, 450, 75);
		description.setText("The web application was successfully signed and deployed\n" +
				"into SNAP.\n\nPlease press 'Finish' to close the wizard.");

		Label separator = new Label(container, SWT.SEPARATOR|SWT.HORIZONTAL);
		separator.setBounds(7, 200, 485, 5);
		return area;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// Passing true makes Finish the default button, so Enter also closes the page.
		createButton(parent, IDialogConstants.FINISH_ID, IDialogConstants.FINISH_LABEL,
				true);
		Button finish = this.getButton(IDialogConstants.FINISH_ID);
		finish.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				close();
			}
		});
	}

	/**
	 * The absolute bounds above rely on this fixed size; the separator at y 200 and 485 pixels
	 * wide fits inside it.
	 */
	protected Point getInitialSize() {
		return new Point(500, 375);
	}
}
