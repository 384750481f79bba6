/*
 * Driver profile payload: the nested Result holds the driver's name and cellphone number, the
 * vehicle registration, the sensor serial number and status, and the program end date.
 */
package com.talvario.ixviria.api.response;

import java.util.Date;

public class DriverProfileResponse {

    public Result result;

    public class Result {
        public String cellphoneNumber;
        public String firstName;
        public String lastName;
        public Date programEndDate;
        public String sensorStatus;
        public String sensorStatusDescr;
        public String serialNumber;
        public String vehicleRegNumber;
    }
}
