/*
 * Holds one row of the fetchChecks list, which Gson fills by field name.
 */
package net.zalsalio.tech;

import java.sql.Timestamp;

public class TechCheck {
    int car;
    String gov_nr;
    String operator;
    Timestamp at;
    Integer driver;
    String fio;
}
