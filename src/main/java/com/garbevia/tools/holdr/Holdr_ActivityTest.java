/*
 * Binds the six views of the activity_test layout to public fields when built from an inflated
 * view, and forwards clicks on its four buttons to one optional Listener. Each click handler reads
 * the listener field when the click happens, so setListener can be called at any time after
 * construction, and clicks with no listener set are ignored.
 */
package com.garbevia.tools.holdr;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garbevia.tools.R;

import me.tatarka.holdr.Holdr;

public class Holdr_ActivityTest extends Holdr {
  public static final int LAYOUT = R.layout.activity_test;

  public Button startCardReader;

  public Button stopCardReader;

  public TextView cardNumber;

  public Button startRfidReader;

  public Button stopRfidReader;

  public TextView rfidTag;

  /**
   * Null until setListener is called; every click handler checks it before calling.
   */
  private Listener _holdrListener;

  /**
   * The view must contain all six ids with matching widget types, or a cast fails or the
   * setOnClickListener calls below dereference null.
   */
  public Holdr_ActivityTest(View view) {
    super(view);
    this.startCardReader = (Button) view.findViewById(R.id.start_card_reader);
    this.stopCardReader = (Button) view.findViewById(R.id.stop_card_reader);
    this.cardNumber = (TextView) view.findViewById(R.id.card_number);
    this.startRfidReader = (Button) view.findViewById(R.id.start_rfid_reader);
    this.stopRfidReader = (Button) view.findViewById(R.id.stop_rfid_reader);
    this.rfidTag = (TextView) view.findViewById(R.id.rfid_tag);

    startCardReader.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (_holdrListener != null) {
          // Passes the field rather than v; both are the same button, since this handler is set
          // only on it.
          _holdrListener.onStartCardReaderClick(startCardReader);
        }
      }
    });
    stopCardReader.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (_holdrListener != null) {
          _holdrListener.onStopCardReaderClick(stopCardReader);
        }
      }
    });
    startRfidReader.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (_holdrListener != null) {
          _holdrListener.onStartRfidReaderClick(startRfidReader);
        }
      }
    });
    stopRfidReader.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (_holdrListener != null) {
          _holdrListener.onStopRfidReaderClick(stopRfidReader);
        }
      }
    });
  }

  /**
   * Replaces any earlier listener; passing null stops click forwarding.
   */
  public void setListener(Listener listener) {
    _holdrListener = listener;
  }

  /**
   * One callback per button, each given the button that was clicked.
   */
  public static interface Listener {
    public void onStartCardReaderClick(Button button);

    public void onStopCardReaderClick(Button button);

    public void onStartRfidReaderClick(Button button);

    public void onStopRfidReaderClick(Button button);
  }
}
