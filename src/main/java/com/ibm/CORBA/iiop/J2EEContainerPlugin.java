package com.ibm.CORBA.iiop;

/**
 * Lets a container refuse value factory registrations by throwing NO_PERMISSION.
 */
public interface J2EEContainerPlugin extends Plugin {
    void checkRegister_value_factory(String id);

    void checkUnregister_value_factory(String id);
}
