/*
 * Shows the wizard step that reads a WAR file's details through the SnapDeployer, lists its
 * appContext, appName and P2P URL, and then signs and inserts it when Next is pressed. JFace calls
 * createDialogArea before createButtonsForButtonBar, so the success flag set by the first read
 * decides whether Next starts enabled. The Next handler hands the progress bar to the deployer,
 * then closes this dialog and opens either the finish or the error dialog. Back reopens the WAR
 * deployment dialog at the same screen position.
 */
package org.seltarel.snap.deployer;

import java.util.Properties;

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

public class SignAndDeployWarFileDialog extends TitleAreaDialog {
  
  private SnapDeployer win;
  private ProgressBar progressBar;
  /**
   * Shared between the two build methods and the Next handler: true after a good WAR read or a
   * completed insert, false after either throws.
   */
  private boolean success = false;
  private String warFile, p2pUrl;
  private Button next;
  
  
  public SignAndDeployWarFileDialog(Shell parentShell, SnapDeployer wd, String war, String p2p) {
    super(parentShell);
    
    win = wd;
    warFile = war;
    p2pUrl = p2p;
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
        
    Composite container = new Composite(area, SWT.NONE);
    container.setLayoutData(new GridData(GridData.FILL_BOTH));
    
    super.getShell().setText("Snap Deployer");
    // The path is relative to the process working directory; the dispose listener below frees the
    // image with the shell, because SWT images hold OS resources that garbage collection does not
    // release.
    Image img = new Image(super.getShell().getDisplay(), "./images/snap_installer.jpg");
    super.getShell().setImage(img);
    super.getShell().addDisposeListener(e -> img.dispose());
    
    setTitle("SNAP Web Application Signer and Deployer Wizard");
    setMessage("Signing and deploying web application into SNAP.");
    setTitleImage(img);
    
    Label  label = new Label(container, SWT.NONE);
    label.setBounds(15, 27, 450, 18);
    label.setText("Please press 'Next' to start signing and deploying web application...");
    
    // Kept in a field so the Next handler can pass it to insertAndSignWar, which reports progress
    // on the 0 to 100 scale set below.
    progressBar = new ProgressBar(container, SWT.NONE);
    progressBar.setBounds(50, 151, 395, 10);
    progressBar.setMinimum(0);
    progressBar.setMaximum(100);
    
    // Assumed true before the read; if extractWarInfo throws, p stays null, and the success checks
    // below keep the labels from calling getProperty on it.
    success = true;
    Properties p = null;
    try {
      p = win.extractWarInfo(warFile);
    } catch(Exception e) {
      success = false;
    }
    
    Label nameLabel = new Label(container, SWT.NONE);
    nameLabel.setBounds(56, 61, 394, 20);
    if (success) {
      nameLabel.setText("Name:\t\t " + p.getProperty("appContext"));
    } else {
      nameLabel.setText("Name: Exception occured while reading war file.");
    }
    
    Label descriptionLabel = new Label(container, SWT.NONE);
    descriptionLabel.setBounds(56, 79, 394, 20);
    if (success) {
      descriptionLabel.setText("Description:\t " + p.getProperty("appName"));
    } else {
      descriptionLabel.setText("Description: Exception occured while reading war file.");
    }
    
    Label p2pLabel = new Label(container, SWT.NONE);
    p2pLabel.setBounds(56, 97, 394, 20);
    p2pLabel.setText("P2PURL:\t " + p2pUrl);
    
    Label separator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
    separator.setBounds(7, 200, 485, 5);
    
    return area;
  }


  /** Creates the buttons of this dialog's button bar.
   * 
   * @param parent, the parent composite to contain the buttons. */
  protected void createButtonsForButtonBar(Composite parent) {
    
    // None of the three buttons is the default, so pressing Enter does not start signing.
    createButton(parent, IDialogConstants.BACK_ID, IDialogConstants.BACK_LABEL, false);
    createButton(parent, IDialogConstants.NEXT_ID, IDialogConstants.NEXT_LABEL, false);    
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
     
    Button cancel = getButton(IDialogConstants.CANCEL_ID);
    cancel.addSelectionListener(new SelectionAdapter() {
      
      public void widgetSelected(SelectionEvent event) {

        SignAndDeployWarFileDialog.this.close(); // close dialog on cancel
      }
    });
    
    final Button back = getButton(IDialogConstants.BACK_ID);
    back.setEnabled(true);
    back.addSelectionListener(new SelectionAdapter() {
      
      public void widgetSelected(SelectionEvent event) {

        // the shell is gone after close, so take its location first
        Point p = SignAndDeployWarFileDialog.this.getShell().getLocation();
        SignAndDeployWarFileDialog.this.close();
        SignAndDeployWarFileDialog.this.win.openWarDeploymentDialog(p);
      }
    });
    
    next = getButton(IDialogConstants.NEXT_ID);
    // A failed WAR read leaves Next disabled, so only Back and Cancel remain usable.
    if (! success) {
      next.setEnabled(false);
    }
    next.addSelectionListener(new SelectionAdapter() {
      
      public void widgetSelected(SelectionEvent event) {        
        
        try {
          // Both buttons are disabled before the call so they cannot be pressed again while
          // insertAndSignWar is running in this handler.
          next.setEnabled(false);
          back.setEnabled(false);
          win.insertAndSignWar(warFile, p2pUrl, progressBar);
          success = true;
        } catch(Exception e) {
          e.printStackTrace();
          // Any exception from signing or inserting ends up here, so the error dialog opens
          // whatever the cause.
          success = false;
        }
                
        if (success) {
          // The location is read before close for the same reason as in the Back handler, so the
          // finish dialog opens where this one stood.
          Point p = SignAndDeployWarFileDialog.this.getShell().getLocation();
          SignAndDeployWarFileDialog.this.close(); // close current dialog
          SignAndDeployWarFileDialog.this.win.openFinishDialog(p); // show finish dialog
        } else {
          SignAndDeployWarFileDialog.this.close(); // close current dialog
          SignAndDeployWarFileDialog.this.win.openErrorDialog(); // show error message
        }
      }
    });
  }
    
  

  /** Returns the initial size of the dialog. */
  protected Point getInitialSize() {
    
    // A fixed 500 by 375 size, wide enough for the absolute bounds used above, such as the
    // separator running from x 7 to x 492.
    return new Point(500, 375);
  }


}
