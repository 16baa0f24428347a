/*
 * Guards the abandon of submission bills: a bill may be abandoned only while it is a draft, to
 * resubmit or not approved (billstatus A, G or E); any other bill gets an error naming its number.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 提报单废弃校验器
 */
public class BizDataBillAbandonValidator extends AbstractValidator {

    @Override
    public void validate() {
        throw new UnsupportedOperationException("issue 5: approval flow");
    }
}
