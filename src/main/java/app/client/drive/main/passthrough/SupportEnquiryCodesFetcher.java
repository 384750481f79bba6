package app.client.drive.main.passthrough;

import com.talvario.ixviria.types.v2.AppServerResponseV2;

/**
 * Response class under which the za DwApp registers the support enquiry codes endpoint with the
 * PassThroughManager (requests are made by response class). Nothing in this app requests it yet, so
 * it carries only the raw body every pass-through response keeps.
 */
public class SupportEnquiryCodesFetcher extends AppServerResponseV2 {
}
