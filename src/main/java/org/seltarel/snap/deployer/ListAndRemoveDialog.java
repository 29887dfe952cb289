/*
 * Lists the application URLs that win reads from the registry, and re-reads them when the page
 * opens and after each removal. In remove mode a Remove button hands the single selected URL to
 * removeApp. That method has win shut the application's databases down and then unbinds three
 * registry names built from the URL. The page has no Next; Back reopens the options page at this
 * page's location and Cancel closes.
 */
package org.seltarel.snap.deployer;

import dermi.Registry;
import dermi.exception.NotBoundException;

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
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.hsqldb.replication.SQLReplicatorFactory;

/**
 * Lists the web applications deployed into SNAP. With canRemove, the selected application can be
 * removed: its databases are shut down and its bindings taken out of the registry.
 */
public class ListAndRemoveDialog extends TitleAreaDialog {

	/**
	 * Single-select, so at most one URL can be chosen for removal.
	 */
	private List apps;
	private boolean canRemove;
	private SnapDeployer win;

	public ListAndRemoveDialog(Shell parentShell, SnapDeployer win, boolean canRemove) {
		super(parentShell);
		this.win = win;
		this.canRemove = canRemove;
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
		this.setMessage(canRemove ? "Remove web applications deployed into SNAP." : "Web applications deployed into SNAP.");
		this.setTitleImage(img);

		Label description = new Label(container, SWT.NONE);
		description.setBounds(15, 17, 450, 15);
		description.setText(canRemove ? "Please select the web application to be removed from SNAP:"
				: "The following web applications are deployed into SNAP:");

		apps = new List(container, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		apps.setBounds(40, 40, 410, 120);
		readApps();

		if (canRemove) {
			Button remove = new Button(container, SWT.NONE);
			remove.setBounds(376, 166, 74, 23);
			remove.setText("Remove");
			remove.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					// Nothing happens without a selection, which is also the case while the list
					// is disabled.
					if (apps.getSelectionCount() == 1) {
						removeApp(apps.getSelection()[0]);
						// Re-read from the registry so the list shows the state after the removal.
						readApps();
					}
				}
			});
		}

		Label separator = new Label(container, SWT.SEPARATOR|SWT.HORIZONTAL);
		separator.setBounds(7, 200, 485, 5);
		return area;
	}

	private void readApps() {
		// Cleared first, so re-reading after a removal does not add the remaining URLs twice.
		apps.removeAll();
		try {
			for (String app : win.getSnapAppsFromRegistry()) {
				apps.add(app);
			}
		} catch (NotBoundException e) {
			// Nothing was ever deployed, so the registry has no SNAP root yet.
		}
		// An empty result, whether the registry returned nothing or NotBoundException was caught,
		// gets one placeholder line; disabling the list keeps that text from being selected and
		// passed to removeApp.
		if (apps.getItemCount() == 0) {
			apps.add("No web applications are deployed yet.");
			apps.setEnabled(false);
		}
	}

	/**
	 * Shuts the application's databases down and unbinds what its deployment bound. A binding that
	 * is already gone is skipped.
	 */
	private void removeApp(String p2pUrl) {
		win.shutdownDatabases(p2pUrl);
		String[] names = { p2pUrl + "_METADATA", p2pUrl + "_WARFILE",
				SQLReplicatorFactory.class.getName() + "$" + p2pUrl + "$Persistence" };
		// Each unbind has its own try, so a failing name is reported and the remaining ones are
		// still removed.
		for (String name : names) {
			try {
				Registry.unbind(name);
			} catch (Exception e) {
				System.out.println("Unable to unbind " + name + ": " + e.getMessage());
			}
		}
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.BACK_ID, IDialogConstants.BACK_LABEL,
			false);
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
				// The location is read before close() disposes the shell, so the options page
				// opens where this one was.
				Point p = getShell().getLocation();
				close();
				win.openMainOptionsDialog(p);
			}
		});
	}

	protected Point getInitialSize() {
		return new Point(500, 375);
	}
}
