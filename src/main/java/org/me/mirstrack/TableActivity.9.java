package org.me.mirstrack;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import org.me.mirstrack.Objects.Task;

/**
 * Activity whose shown part turns a task's fields into labelled rows, one per template token. It
 * also registers as the receiver of runtime permission results.
 */
public class TableActivity extends AppCompatBaseActivity
        implements
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Adds at most one row for a single template token. Tokens match exactly and case-sensitively.
     * A known token whose task field is null or empty adds no row. A token matching none of the
     * branches still adds a row, labelled with the token itself and showing "Undefined". The
     * TaskUserData tokens take their label from AppConfiguration rather than string resources.
     */
    private void addTaskInfoItemAccordingToToken(String currToken, Task mTask) {

        // Stays null for every branch that does not assign it, so only the customer, work order
        // and barcode rows can receive a listener.
        View.OnClickListener clickListener = null;

        if (currToken.equals("[TaskNum]")) {
        if (mTask.getGUID() != null && mTask.getGUID().length() > 0)
            buildRowParameters(getResources().getString(R.string.TaskNumber), mTask.getGUID(), null, false, false);

    } else if (currToken.equals("[Description]")) {
        if (mTask.getName() != null && mTask.getName().length() > 0)
            buildRowParameters(getResources().getString(R.string.Description), mTask.getName(), null, false, false);

    } else if (currToken.equals("[Category]")) {
        if (mTask.getCategoryName() != null && mTask.getCategoryName().length() > 0)
            buildRowParameters(getResources().getString(R.string.Category), mTask.getCategoryName(), null, false, false);

    }else if (currToken.equals("[Categories]")) {
        if (mTask.getCategories() != null && mTask.getCategories().length() > 0)
            buildRowParameters(getResources().getString(R.string.Categories), mTask.getCategories(), null, false, false);

    }else if (currToken.equals("[CustomerName]")) {
        // The name alone decides whether a row is added (see the next check). The listener is
        // attached only when a customer POI guid is also present. getCustomerPoiGuid() is
        // dereferenced without a null check, so it must be non-null whenever the name is
        // non-empty.
        if (mTask.getCustomerName() != null && mTask.getCustomerName().length() > 0 && mTask.getCustomerPoiGuid().length() > 0) {
            // showCustomerDetails runs on tap; the listener takes no data from this task directly.
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCustomerDetails();
                }
            };
        }
        // The same name test is repeated so the row appears even when no listener was created
        // above.
        if (mTask.getCustomerName() != null && mTask.getCustomerName().length() > 0)
            buildRowParameters(getResources().getString(R.string.CustomerName), mTask.getCustomerName(), clickListener, false, false);

    } else if (currToken.equals("[Email]")) {
        if (mTask.getEmail() != null && mTask.getEmail().length() > 0)
            buildRowParameters(getResources().getString(R.string.EMail), mTask.getEmail(), null, true, false);

    } else if (currToken.equals("[EmployeeName]")) {
        if (mTask.getEmployeeName() != null && mTask.getEmployeeName().length() > 0)
            buildRowParameters(getResources().getString(R.string.EmployeeName), mTask.getEmployeeName(), null, false, false);

    } else if (currToken.equals("[StartDate]")) {
        if (mTask.getStartDateString() != null && mTask.getStartDateString().length() > 0)
            buildRowParameters(getResources().getString(R.string.StartDate), mTask.getStartDateString(), null, false, false);

    } else if (currToken.equals("[DueDate]")) {
        if (mTask.getDueDateString() != null && mTask.getDueDateString().length() > 0)
            buildRowParameters(getResources().getString(R.string.DueDate), mTask.getDueDateString(), null, false, false);

    } else if (currToken.equals("[Address]")) {
        if (mTask.getAddress() != null && mTask.getAddress().length() > 0)
            buildRowParameters(getResources().getString(R.string.Address), mTask.getAddress(), null, false, false);

    } else if (currToken.equals("[CoordinationPhone]")) {
        // The phone rows are the only ones that pass true as the fifth flag; all other rows pass
        // false.
        if (mTask.getCoordinationPhone() != null && mTask.getCoordinationPhone().length() > 0)
            buildRowParameters(getResources().getString(R.string.CoordinationPhone), mTask.getCoordinationPhone(), null, false, true);

    } else if (currToken.equals("[CoordinationPhone2]")) {
        if (mTask.getCoordinationPhone2() != null && mTask.getCoordinationPhone2().length() > 0)
            buildRowParameters(getResources().getString(R.string.CoordinationPhone2), mTask.getCoordinationPhone2(), null, false, true);
    } else if (currToken.equals("[ContactName]")) {
        if (mTask.getContactName() != null && mTask.getContactName().length() > 0)
            buildRowParameters(getResources().getString(R.string.ContactName), mTask.getContactName(), null, false, false);

    } else if (currToken.equals("[TimeWindows]")) {
        if (mTask.getTimeWindows() != null && mTask.getTimeWindows().length() > 0)
            buildRowParameters(getResources().getString(R.string.TimeWindows), mTask.getTimeWindows(), null, false, false);

    } else if (currToken.equals("[Notes]")) {
        if (mTask.getNotes() != null && mTask.getNotes().length() > 0)
            buildRowParameters(getResources().getString(R.string.Notes), mTask.getNotes(), null, false, false);
    } else if (currToken.equals("[TaskUserData1Label]")) {
        if (mTask.getData1() != null && mTask.getData1().length() > 0) {
            // The value is lowercased only for the "{barcode(" prefix test and parsing, so the
            // prefix matches in any letter case. A null result leaves the row as plain text with
            // no listener.
            clickListener = getBarcodeGenerator(mTask.getData1().toLowerCase());
            String dataToPresent = mTask.getData1();
            // A non-null listener means getBarcodeGenerator parsed the value without throwing. The
            // same cut is then repeated on the original-case text, so the row shows only the part
            // after the first ':' minus the last two characters. For "{barcode(CODE128:AB12)}",
            // the row shows "AB12".
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            // The fourth flag is true only when no barcode listener was made, matching what the
            // [Email] row passes for its plain value.
            buildRowParameters(AppConfiguration.TaskUserData1Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData2Label]")) {
        if (mTask.getData2() != null && mTask.getData2().length() > 0) {
            // Same handling as the first user data field; only the getter and the AppConfiguration
            // label differ in each of these branches.
            clickListener = getBarcodeGenerator(mTask.getData2().toLowerCase());
            String dataToPresent = mTask.getData2();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData2Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData3Label]")) {
        if (mTask.getData3() != null && mTask.getData3().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData3().toLowerCase());
            String dataToPresent = mTask.getData3();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData3Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData4Label]")) {
        if (mTask.getData4() != null && mTask.getData4().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData4().toLowerCase());
            String dataToPresent = mTask.getData4();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData4Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData5Label]")) {
        if (mTask.getData5() != null && mTask.getData5().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData5().toLowerCase());
            String dataToPresent = mTask.getData5();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData5Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData6Label]")) {
        if (mTask.getData6() != null && mTask.getData6().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData6().toLowerCase());
            String dataToPresent = mTask.getData6();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData6Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData7Label]")) {
        if (mTask.getData7() != null && mTask.getData7().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData7().toLowerCase());
            String dataToPresent = mTask.getData7();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData7Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData8Label]")) {
        if (mTask.getData8() != null && mTask.getData8().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData8().toLowerCase());
            String dataToPresent = mTask.getData8();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData8Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData9Label]")) {
        if (mTask.getData9() != null && mTask.getData9().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData9().toLowerCase());
            String dataToPresent = mTask.getData9();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData9Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData10Label]")) {
        if (mTask.getData10() != null && mTask.getData10().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData10().toLowerCase());
            String dataToPresent = mTask.getData10();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData10Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData11Label]")) {
        if (mTask.getData11() != null && mTask.getData11().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData11().toLowerCase());
            String dataToPresent = mTask.getData11();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData11Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData12Label]")) {
        if (mTask.getData12() != null && mTask.getData12().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData12().toLowerCase());
            String dataToPresent = mTask.getData12();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData12Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData13Label]")) {
        if (mTask.getData13() != null && mTask.getData13().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData13().toLowerCase());
            String dataToPresent = mTask.getData13();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);

            buildRowParameters(AppConfiguration.TaskUserData13Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData14Label]")) {
        if (mTask.getData14() != null && mTask.getData14().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData14().toLowerCase());
            String dataToPresent = mTask.getData14();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData14Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData15Label]")) {
        if (mTask.getData15() != null && mTask.getData15().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData15().toLowerCase());
            String dataToPresent = mTask.getData15();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData15Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData16Label]")) {
        if (mTask.getData16() != null && mTask.getData16().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData16().toLowerCase());
            String dataToPresent = mTask.getData16();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData16Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData17Label]")) {
        if (mTask.getData17() != null && mTask.getData17().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData17().toLowerCase());
            String dataToPresent = mTask.getData17();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData17Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData18Label]")) {
        if (mTask.getData18() != null && mTask.getData18().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData18().toLowerCase());
            String dataToPresent = mTask.getData18();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData18Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData19Label]")) {
        if (mTask.getData19() != null && mTask.getData19().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData19().toLowerCase());
            String dataToPresent = mTask.getData19();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData19Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData20Label]")) {
        if (mTask.getData20() != null && mTask.getData20().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData20().toLowerCase());
            String dataToPresent = mTask.getData20();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData20Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData21Label]")) {
        if (mTask.getData21() != null && mTask.getData21().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData21().toLowerCase());
            String dataToPresent = mTask.getData21();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData21Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData22Label]")) {
        if (mTask.getData22() != null && mTask.getData22().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData22().toLowerCase());
            String dataToPresent = mTask.getData22();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData22Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData23Label]")) {
        if (mTask.getData23() != null && mTask.getData23().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData23().toLowerCase());
            String dataToPresent = mTask.getData23();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData23Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData24Label]")) {
        if (mTask.getData24() != null && mTask.getData24().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData24().toLowerCase());
            String dataToPresent = mTask.getData24();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData24Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData25Label]")) {
        if (mTask.getData25() != null && mTask.getData25().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData25().toLowerCase());
            String dataToPresent = mTask.getData25();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData25Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData26Label]")) {
        if (mTask.getData26() != null && mTask.getData26().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData26().toLowerCase());
            String dataToPresent = mTask.getData26();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData26Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData27Label]")) {
        if (mTask.getData27() != null && mTask.getData27().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData27().toLowerCase());
            String dataToPresent = mTask.getData27();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData27Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData28Label]")) {
        if (mTask.getData28() != null && mTask.getData28().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData28().toLowerCase());
            String dataToPresent = mTask.getData28();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData28Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData29Label]")) {
        if (mTask.getData29() != null && mTask.getData29().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData29().toLowerCase());
            String dataToPresent = mTask.getData29();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData29Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData30Label]")) {
        if (mTask.getData30() != null && mTask.getData30().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData30().toLowerCase());
            String dataToPresent = mTask.getData30();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData30Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[WorkOrderDescription]")) {
        // The work order row is clickable whenever it is shown; showWorkOrder runs on tap.
        if (mTask.getWorkOrderDescription() != null && mTask.getWorkOrderDescription().length() > 0) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWorkOrder();
                }
            };
            buildRowParameters(getString(R.string.WorkOrder), mTask.getWorkOrderDescription(), clickListener, false, false);
        }
    } else
        buildRowParameters(currToken, "Undefined", null, false, false);

    }

    // Values of the form "{barcode(format:value)}" get a listener that shows the value as a barcode popup.
    private View.OnClickListener getBarcodeGenerator(String dataToCheck) {
        View.OnClickListener listener;
        if (dataToCheck.startsWith("{barcode(")) {
            try {
                // indexOf finds the first ':', so the format may not contain one but the value
                // may. For "{barcode(code128:ab12)}", '(' is at 8 and ':' at 16, giving the format
                // "code128". With no ':' at all, indexOf returns -1, substring throws, and the
                // catch below makes the method return null.
                final String barcodeType = dataToCheck.substring(dataToCheck.indexOf("(") + 1, dataToCheck.indexOf(":"));
                // Drops the trailing two characters, which the format assumes are ")}". With the
                // same input of length 23, this is substring(17, 21), giving "ab12". The text is
                // cut from the lowercased copy the caller passed in.
                final String barcodeData = dataToCheck.substring(dataToCheck.indexOf(":") + 1, dataToCheck.length() - 2);
                // The listener builds the barcode each time it is tapped; nothing is cached
                // between taps.
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.google.zxing.MultiFormatWriter multiFormatWriter = new com.google.zxing.MultiFormatWriter();
                        try {
                            // Encodes at a fixed 700 by 300 size. Errors from an unsupported
                            // format or data the format cannot hold land in the catch below, so
                            // the tap only prints a stack trace and no popup appears.
                            com.google.zxing.common.BitMatrix bitMatrix = multiFormatWriter.encode(barcodeData, getBarcodeFormat(barcodeType), 700, 300);
                            com.journeyapps.barcodescanner.BarcodeEncoder barcodeEncoder = new com.journeyapps.barcodescanner.BarcodeEncoder();
                            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                            LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                            // Inflated with no parent, so the popup's WRAP_CONTENT size comes from
                            // this layout's own content.
                            View popupView = layoutInflater.inflate(R.layout.popup_image, null);
                            // Declared final so the dismiss button's listener below can capture
                            // it.
                            final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                                    .WRAP_CONTENT);
                            TextView textView = (TextView) popupView.findViewById(R.id.title);
                            // The popup title shows the same text that was encoded into the
                            // barcode.
                            textView.setText(barcodeData);
                            ImageView imageView = (ImageView) popupView.findViewById(R.id.image);
                            imageView.setImageBitmap(bitmap);
                            Button btnDismiss = (Button) popupView.findViewById(R.id.back);
                            btnDismiss.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    popupWindow.dismiss();
                                }
                            });
                            // The tapped view only supplies the window token. The popup is centred
                            // in that window regardless of where the row sits.
                            popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // Returned from inside the try, so reaching the catch always ends in the null
                // return below.
                return listener;
            } catch (Exception e) {

            }
        }
        return null;
    }

}
