/*
 * Display-ready agreement entry with its title, spanned message and button labels.
 */
package app.agreement;

class AgreementItem {
    String cancelText;
    String confirmText;
    CharSequence message;
    CharSequence title;
}
