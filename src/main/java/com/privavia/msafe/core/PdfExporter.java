/*
 * Builds a PDF of one or more credentials, each shown as a title, a QR code, a username line and a
 * URL line, and hands a stored PDF to a share chooser. createPdf loads an embedded font from the
 * assets, opens a private file, sets a footer, then picks one of three layouts by credential
 * count: plain paragraphs for one, a one-column table for two, and two-column tables of up to four
 * per page for more. The table layouts share the add*Cell helpers, which each add one cell and put
 * an empty cell for a null credential. createBarcodeImage turns a credential into a PNG image and
 * returns null on any failure, which both of its callers tolerate.
 */
package com.privavia.msafe.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.google.zxing.client.android.encode.QRCodeEncoder;
import com.privavia.msafe.credentials.Credential;
import com.privavia.msafe.pro.R;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RandomAccessFileOrArray;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PdfExporter
{
    private static final String TAG = PdfExporter.class.getSimpleName();

    /**
     * Encodes the credential as text with CredentialCodec, renders that text as a QR bitmap of the
     * given size, and re-encodes the bitmap as PNG bytes for iText's Image. Returns null when the
     * encoder gives no bitmap or any step throws, so callers must handle a missing barcode.
     */
    private static Image createBarcodeImage(Activity activity, Credential cred, int size)
    {
        ByteArrayOutputStream out = null;
        Image image = null;
        try
        {
            // encode the credential as barcode text
            String barcodeDecoded = CredentialCodec.encodeVersion2(cred, false);
            QRCodeEncoder encoder = new QRCodeEncoder(activity, barcodeDecoded, size);
            Bitmap bitmap = encoder.encodeAsBitmap();
            if (bitmap != null)
            {
                out = new ByteArrayOutputStream();
                // PNG is lossless, so Android ignores the quality argument 0 and the barcode keeps
                // every module sharp.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
                image = Image.getInstance(out.toByteArray());
                image.setAlignment(Image.ALIGN_CENTER);
                out.close();
            }
            else
                Log.w(TAG, "Could not encode barcode, bitmap is null");
                
        }
        catch (Exception e)
        {
            // Exceptions are logged rather than thrown; the PDF is then built without this
            // barcode.
            Log.e(TAG, "Error encoding image", e);
        }
        finally
        {
            // Runs on every path, so the stream is closed even when Image.getInstance throws after
            // the stream was opened.
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    // ignore, the image is already built
                }
            }
        }

        return image;
    }
    
    /**
     * Reads the OTF asset fully into memory and builds the font from those bytes; "font.otf" is
     * only a name for iText, since the data comes from the array. EMBEDDED writes the font into
     * the PDF so it renders where the font is not installed, and NOT_CACHED keeps iText from
     * caching it. I/O and font errors propagate to createPdf.
     */
    private static BaseFont loadFont(Activity activity) throws DocumentException, IOException
    {
        try (InputStream in = activity.getResources().getAssets().open("fonts/Diavlo_BOOK_II_37.otf"))
        {
            return BaseFont.createFont("font.otf", BaseFont.WINANSI, BaseFont.EMBEDDED, BaseFont.NOT_CACHED, RandomAccessFileOrArray.InputStreamToArray(in), null);
        }
    }
    
    /**
     * Returns the generated base name without the ".pdf" extension; the file itself is that name
     * plus ".pdf" in the app's private files directory, opened with MODE_PRIVATE. Any exception is
     * logged and rethrown to the caller.
     */
    public static String createPdf(Activity activity, List<Credential> credentials) throws DocumentException, IOException
    {
        FileOutputStream fOut;
        try
        {
            String filename = SessionManager.generateToken();
            BaseFont baseFont = loadFont(activity);
            // Size 30 is used only for the title in the single-credential layout; size 23 is the
            // title font for the two-credential and multi-credential layouts.
            Font headerText = new Font(baseFont, 30, Font.NORMAL);
            Font titleText = new Font(baseFont, 23, Font.NORMAL);
            Font normalText = new Font(baseFont, 16, Font.NORMAL);
    
            // Red and black are only for the two-colour wordmark in the footer; msafeText at size
            // 10 is for the motto line under it.
            Font redText = new Font(baseFont, 16, Font.NORMAL, java.awt.Color.red);
            Font blackText = new Font(baseFont, 16, Font.NORMAL, java.awt.Color.black);
            Font msafeText = new Font(baseFont, 10, Font.NORMAL, java.awt.Color.black);

            // The writer must be attached and the footer set before document.open(), so the footer
            // is in place when the first page starts.
            Document document = new Document();
            
            // file to save pdf to on internal storage
            fOut = activity.openFileOutput(filename + ".pdf", Context.MODE_PRIVATE);
            
            // set document writer
            PdfWriter.getInstance(document, fOut);
            
            String moto = activity.getString(R.string.moto);
            
            // Two chunks with different colours inside one paragraph make up the wordmark line.
            Chunk chunkM = new Chunk("m", redText);
            Chunk chunkSafe = new Chunk("Safe", blackText);
            
            Paragraph paraM = new Paragraph();
            Paragraph paraMotto = new Paragraph(moto, msafeText);
            
            paraM.add(chunkM);
            paraM.add(chunkSafe);
            
            // The footer content is the wordmark paragraph followed by the motto paragraph.
            Paragraph paraContents = new Paragraph();
            paraContents.add(paraM);
            paraContents.add(paraMotto);
            paraM.setAlignment(Element.ALIGN_CENTER);
            
            // false turns off page numbering, so the footer shows only the wordmark and motto.
            HeaderFooter footer = new HeaderFooter(paraContents, false);
            footer.setAlignment(Element.ALIGN_CENTER);
            footer.setBorder(Rectangle.NO_BORDER);
            document.setFooter(footer);
            
            // open document for writing
            document.open();
            
            // Zero credentials fall to the default case, where the page loop never runs and no
            // credential content is added.
            int numCredentials = credentials.size();
            switch (numCredentials)
            {
                case 1:
                    Log.d(TAG, "number of credentials: " + numCredentials);
                    
                    // only one credential to write
                    addSingleCredential(activity, credentials.get(0), headerText, normalText, document);
                    break;
                    
                case 2:
                    Log.d(TAG, "number of credentials: " + numCredentials);
                    
                    // only two credentials to write
                    addTwoCredentials(activity, credentials.get(0), credentials.get(1), titleText, normalText, document);
                    break;
                    
                default:
                    Log.d(TAG, "number of credentials: " + numCredentials);
    
                    // need to format to display multiple credentials
                    addMultipleCredentials(activity, credentials, titleText, normalText, document);
                    break;
            }
            
            closeDocument(document, fOut);
            
            return filename;
        }
        catch (Exception e)
        {
            Log.e(TAG,"error creating pdf file",e);
            throw e;
        }
    }

    /**
     * Offers the PDF at uri to any app that accepts ACTION_SEND of "application/pdf", through a
     * chooser titled with the sendPDF string. The subject is "MSafe", or "MSafe - " plus the title
     * when one is given; request code 1 identifies the result in onActivityResult.
     */
    public static void sendPdf(Activity activity, Uri uri, String title)
    {
        Log.d(TAG, "sending PDF");
        
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        
        emailIntent.setType("application/pdf");
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        
        String subject = title == null ? "MSafe" : "MSafe - " + title;
        
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        
        // Grants the chosen app read access to the uri, which it needs to open content served by
        // this app.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // let the user pick an app to send the pdf with
        activity.startActivityForResult(Intent.createChooser(emailIntent, activity.getString(R.string.sendPDF)), 1);
    }

    /**
     * Stacks two credentials in a single centered column. Any failure is logged and rethrown, so
     * createPdf reports it.
     */
    private static void addTwoCredentials(Activity activity, Credential cred1, Credential cred2, Font titleText, Font normalText, Document document) throws DocumentException
    {
        try 
        {
            // One column, so each add*Cell call fills a whole row; each credential takes four
            // rows: title, barcode of size 180, username and URL.
            PdfPTable table = new PdfPTable(1);
            table.setWidthPercentage(100);
                
            table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
            table.getDefaultCell().setHorizontalAlignment(Paragraph.ALIGN_CENTER);
            
            addTitleCell(titleText, table, cred1);
            addBarcodeCell(activity, table, cred1, 180);
            addUsernameCell(activity, normalText, table, cred1);
            addNotesCell(activity, normalText, table, cred1);
            
            // Three blank rows separate the first credential from the second.
            table.addCell(" ");
            table.addCell(" ");
            table.addCell(" ");
            
            addTitleCell(titleText, table, cred2);
            addBarcodeCell(activity, table, cred2, 180);
            addUsernameCell(activity, normalText, table, cred2);
            addNotesCell(activity, normalText, table, cred2);

            document.add(table);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error adding two credentials", e);
            throw e;
        }
    }

    /**
     * Adds the paragraphs straight to the document, without a table. Any exception is logged and
     * rethrown, so createPdf reports it.
     */
    private static void addSingleCredential(Activity activity, Credential cred, Font titleText, Font normalText, Document document) throws DocumentException
    {
        try
        {
            String title = cred.getTitle();
            String username = cred.getUsername();
            // getUrl supplies the text under the username; a null URL becomes an empty paragraph
            // rather than being skipped.
            String notes = (cred.getUrl() != null) ? cred.getUrl() : "";
                
            Paragraph titleParagraph = new Paragraph(title, titleText);
            titleParagraph.setAlignment(Element.ALIGN_CENTER);
            document.add(titleParagraph);
                
            // Uses the same barcode size, 180, as the table layouts.
            Image image = createBarcodeImage(activity, cred, 180);
            // Without a barcode the lines below still follow.
            if (image != null)
            {
                image.setAlignment(Element.ALIGN_CENTER);
                document.add(image);
            }
                
            // Unlike addUsernameCell, an empty or missing username adds nothing here instead of
            // the unknown-username text.
            if (username != null && username.length() > 0)
            {
                String usernameLabel = activity.getString(R.string.usernameInput);
                Paragraph usernameParagraph = new Paragraph(usernameLabel + username, normalText);
                usernameParagraph.setAlignment(Element.ALIGN_CENTER);
                document.add(usernameParagraph);
            }
                
            Paragraph notesParagraph = new Paragraph(notes, normalText);
            notesParagraph.setAlignment(Element.ALIGN_CENTER);
            document.add(notesParagraph);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error adding single credentials", e);
            throw e;
        }
    }

    /**
     * Adds the credential's URL as a paragraph cell, using "" for a null URL; a null credential
     * adds an empty cell so the row keeps its cell count and the columns stay aligned.
     */
    private static void addNotesCell(Activity activity, Font font, PdfPTable table, Credential cred)
    {
        if (cred == null)
        {
            table.addCell("");
        }
        else
        {
            String notes = (cred.getUrl() != null) ? cred.getUrl() : "";
            table.addCell(new Paragraph(notes, font));
        }
    }

    /**
     * A null credential, or a barcode that could not be made, adds an empty cell for the same
     * reason. qrSize is passed to the barcode encoder unchanged.
     */
    private static void addBarcodeCell(Activity activity, PdfPTable table, Credential cred, int qrSize)
    {
        if (cred == null)
        {
            table.addCell("");
        }
        else
        {
            Image image = createBarcodeImage(activity, cred, qrSize);
            // The border and alignment are set on the cell itself because a PdfPCell passed to
            // addCell is used as given and does not take the table's default-cell settings.
            PdfPCell cell = (image != null) ? new PdfPCell(image) : new PdfPCell();
            cell.setBorder(PdfPCell.NO_BORDER);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            table.addCell(cell);
        }
    }

    /**
     * Lays out credentials four per page in a two-column table: the first block holds credentials
     * r and r+1, the second r+2 and r+3, each block being title, barcode, username and URL rows.
     * Slots past the end of the list get null, and the helpers put empty cells there. For example,
     * with 5 credentials page 1 shows indices 0 to 3 and page 2 shows index 4 alone, its other
     * three slots empty.
     */
    private static void addMultipleCredentials(Activity activity, List<Credential> credentials, Font titleText, Font normalText, Document document) throws DocumentException
    {
        try
        {
            int numCredentials = credentials.size();
    
            // variables used for properly positioning all cells and rows
            int c_current = 0;
            // These hold the current page's four slots and are overwritten on each pass.
            Credential cred1 = null;
            Credential cred2 = null;
            Credential cred3 = null;
            Credential cred4 = null;
    
            // each page holds up to four credentials
            for (int r = 0; r < numCredentials; r += 4)
            {
                // Every group after the first starts on a new page, so each page holds one table.
                if (r > 0)
                {
                    Log.d(TAG,"Adding new page " + r);
                    document.newPage();
                }
    
                PdfPTable table = new PdfPTable(2);
                table.setWidthPercentage(100);
                
                table.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
                table.getDefaultCell().setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
    
                // add row with first and second cell
                c_current = r;
                cred1 = credentials.get(c_current);
                // (c_current + 2) <= numCredentials means index c_current + 1 exists; with 5
                // credentials and c_current 4 it reads 6 <= 5, so cred2 is null. cred1 always
                // exists because r < numCredentials.
                cred2 = ((c_current + 2) <= numCredentials) ? credentials.get(c_current + 1) : null;
    
                addTitleCell(titleText, table, cred1);
                addTitleCell(titleText, table, cred2);
                addBarcodeCell(activity, table, cred1, 180);
                addBarcodeCell(activity, table, cred2, 180);
                addUsernameCell(activity, normalText, table, cred1);
                addUsernameCell(activity, normalText, table, cred2);
                addNotesCell(activity, normalText, table, cred1);
                addNotesCell(activity, normalText, table, cred2);
    
                // add blank lines between sections
                table.addCell(" ");
                table.addCell(" ");
    
                // add blank lines between sections
                table.addCell(" ");
                table.addCell(" ");
    
                // add row with third and fourth cell
                cred3 = ((c_current + 3) <= numCredentials) ? credentials.get(c_current + 2) : null;
                // The same bound check: c_current + 3 and c_current + 4 guard indices c_current +
                // 2 and c_current + 3.
                cred4 = ((c_current + 4) <= numCredentials) ? credentials.get(c_current + 3) : null;
    
                addTitleCell(titleText, table, cred3);
                addTitleCell(titleText, table, cred4);
                addBarcodeCell(activity, table, cred3, 180);
                addBarcodeCell(activity, table, cred4, 180);
                addUsernameCell(activity, normalText, table, cred3);
                addUsernameCell(activity, normalText, table, cred4);
                addNotesCell(activity, normalText, table, cred3);
                addNotesCell(activity, normalText, table, cred4);
    
                Log.d(TAG,"Adding new table " + r);
    
                document.add(table);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error adding more than 2 credentials", e);
            throw e;
        }
    }

    /**
     * The document is closed first so iText finishes writing the PDF to the stream before the
     * stream itself is closed.
     */
    public static void closeDocument(Document document, FileOutputStream fOut) throws IOException
    {
        document.close();
        fOut.close();
    }

    /**
     * A null or empty title shows as "..." so the title row still has text; a null credential adds
     * an empty cell.
     */
    private static void addTitleCell(Font font, PdfPTable table, Credential cred)
    {
        if (cred == null)
            table.addCell("");
        else
        {
            String title = cred.getTitle();
            if (title == null || title.length() == 0)
                title = "...";
            Paragraph titleParagraph = new Paragraph(title, font);
            table.addCell(titleParagraph);
        }
    }

    /**
     * Appends the username directly after the usernameInput label; a null or empty username shows
     * the unknownUsername string instead, and a null credential gives an empty cell.
     */
    private static void addUsernameCell(Activity activity, Font normalText, PdfPTable table, Credential cred)
    {
        if (cred == null)
            table.addCell("");
        else
        {
            String username = cred.getUsername();
            String usernameLabel 			= activity.getString(R.string.usernameInput);
            String unknownUserName 			= activity.getString(R.string.unknownUsername);
            
            if (username != null && username.length() > 0)
                table.addCell(new Paragraph(usernameLabel + username, normalText));
            else
                table.addCell(new Paragraph(unknownUserName, normalText));
        }
    }
}
