package com.ibm.rmi.poa;

import com.ibm.CORBA.ras.ORBRas;

import java.util.Vector;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.TRANSIENT;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;

/**
 * The POAManager of one or more POAs: its state decides whether their requests run (ACTIVE),
 * wait (HOLDING), get TRANSIENT (DISCARDING) or OBJ_ADAPTER (INACTIVE). It counts the requests
 * in progress in its POAs so that deactivate and destroy can wait for them.
 */
public class POAManagerImpl extends LocalObject implements POAManager {
    private int state = State._HOLDING;
    private int calls = 0;
    final Vector poas = new Vector();

    /** Admits a request to one of the POAs: waits while HOLDING, then counts it or refuses it. */
    synchronized void enter() {
        while (state == State._HOLDING) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        if (state == State._DISCARDING)
            throw new TRANSIENT("POAManager is discarding requests", 1330446337, CompletionStatus.COMPLETED_NO);
        if (state == State._INACTIVE)
            throw new OBJ_ADAPTER("POAManager is inactive", 1330446337, CompletionStatus.COMPLETED_NO);
        calls++;
    }

    synchronized void exit() {
        if (--calls == 0)
            notifyAll();
    }

    /** BAD_INV_ORDER when the thread itself serves a request in the POAs: waitIdle would wait for itself. */
    void refuseWait() {
        Object[] call = POACurrent.top();
        if (call != null && ((POAImpl) call[0]).manager == this)
            throw new BAD_INV_ORDER("wait_for_completion within a request", 1330446339, CompletionStatus.COMPLETED_NO);
    }

    /** Waits until no request is in progress in the POAs, after refuseWait. */
    synchronized void waitIdle() {
        refuseWait();
        while (calls > 0) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    private synchronized void setState(int newState) throws AdapterInactive {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "setState:62", String.valueOf(state), String.valueOf(newState));
        if (state == State._INACTIVE)
            throw new AdapterInactive();
        state = newState;
        notifyAll();
    }

    public void activate() throws AdapterInactive {
        setState(State._ACTIVE);
    }

    public void hold_requests(boolean wait_for_completion) throws AdapterInactive {
        setState(State._HOLDING);
        if (wait_for_completion)
            waitIdle();
    }

    public void discard_requests(boolean wait_for_completion) throws AdapterInactive {
        setState(State._DISCARDING);
        if (wait_for_completion)
            waitIdle();
    }

    /** With etherealize_objects, the servant activators of the POAs etherealize their servants. */
    public void deactivate(boolean etherealize_objects, boolean wait_for_completion) throws AdapterInactive {
        setState(State._INACTIVE);
        if (wait_for_completion)
            waitIdle();
        if (etherealize_objects) {
            Object[] all = poas.toArray();
            for (int i = 0; i < all.length; i++)
                ((POAImpl) all[i]).etherealizeAll();
        }
    }

    public State get_state() {
        return State.from_int(state);
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/PortableServer/POAManager:1.0" };
    }
}
