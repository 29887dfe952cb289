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
 * First page of the wizard. Each page is its own dialog, and pressing Next closes this one and
 * asks SnapDeployer to open the deployment options page.
 */
public class MainWizardDialog extends TitleAreaDialog {
  
  private SnapDeployer win;
  
  
  public MainWizardDialog(Shell parentShell, SnapDeployer wd) {
    super(parentShell);
    
    win = wd;  
  }

   
  /** Creates and returns the contents of the upper part of this dialog (above the button bar),
   * the dialog area: the general area of the dialog, where the bulk of the dialog contents
   * are defined.
   * 
   * @param parent, the parent composite for this area 
   * @return the Control representing the contents of the dialog area. */
  @Override
  protected Control createDialogArea(Composite parent) {
    
    Composite area = (Composite) super.createDialogArea(parent);
        
    // A new SWT.NONE composite has no layout, so the labels below use absolute bounds. Those
    // bounds assume the fixed 500x375 size from getInitialSize.
    Composite container = new Composite(area, SWT.NONE);
    container.setLayoutData(new GridData(GridData.FILL_BOTH));
    
    super.getShell().setText("Snap Deployer");
    // The path is relative to the working directory. The same image serves as both the shell icon
    // and the title image.
    Image img = new Image(super.getShell().getDisplay(), "./images/snap_installer.jpg");
    super.getShell().setImage(img);
    super.getShell().addDisposeListener(e -> img.dispose());
    
    setTitle("SNAP Web Application Signer and Deployer Wizard");
    setMessage("Welcome to SNAP's Web Application Signer and Deployer Wizard.");
    setTitleImage(img);
    
    Label label = new Label(container, SWT.NONE);
    label.setBounds(15, 27, 450, 140);
    label.setText("This wizard allows you to sign & deploy all of the received Web Application archives which are\nintended to be deployed on the Structured overlay Network Application Platform (SNAP).\n\nYou will be prompted for you own pair of public/private keys for signing WAR files. Moreover,\nyou will be asked to supply the web application archive to be signed and deployed into SNAP.\n\nIf you do not have a pair of usable public/private keys, a new pair will automatically be\ngenerated for you.");
      
    Label separator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
    separator.setBounds(7, 200, 485, 5);
    
    return area;
  }

  
  
  /** Creates the buttons of this dialog's button bar.
   * 
   * @param parent, the parent composite to contain the buttons. */
  protected void createButtonsForButtonBar(Composite parent) {
    
    // Next is the default button, so pressing Enter advances the wizard.
    createButton(parent, IDialogConstants.NEXT_ID, IDialogConstants.NEXT_LABEL, true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
         
    Button cancel = getButton(IDialogConstants.CANCEL_ID);
    cancel.addSelectionListener(new SelectionAdapter() {
      
      public void widgetSelected(SelectionEvent event) {

        MainWizardDialog.this.close(); // close dialog on cancel
      }
    });
    
    Button ok = getButton(IDialogConstants.NEXT_ID);
    ok.addSelectionListener(new SelectionAdapter() {
      
      public void widgetSelected(SelectionEvent event) {

        // Read the location before close(), because the shell is gone afterwards. The next page
        // opens at the same position.
        Point p = MainWizardDialog.this.getShell().getLocation();
        MainWizardDialog.this.close(); // close current dialog
        MainWizardDialog.this.win.openMainOptionsDialog(p); // show next dialog for all deployment options
      }
    });
  }
    
  

  /** Returns the initial size of the dialog. */
  protected Point getInitialSize() {
    
    // Must stay wide enough for the 485-pixel separator and tall enough for content placed down to
    // y=205.
    return new Point(500, 375);
  }


}
