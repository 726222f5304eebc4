// Stand-in for the platform's time service used by filters: the current time.
package kd.bos.service;

import java.util.Date;

public class TimeService {

    public Date getCurrentSystemTime() {
        return new Date();
    }
}
