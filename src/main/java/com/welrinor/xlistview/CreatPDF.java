package com.welrinor.xlistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfWriter;
import com.welrinor.babydiary.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

/**
 * Builds the timeline PDF: a cover page with a background, head image and name, sex and birthday,
 * then one block per News entry with its time, text and images.
 */
public class CreatPDF {
	private String pdfPath;
	public void setPdfPath(String pdfPath) {
		this.pdfPath = pdfPath;
	}

	/**
	 *生成PDF
	 */
	public boolean createPDF(Context c,List<News> list,String filename,HashMap<String, String> map) {
		Document document = new Document();       //建立一个Document对象
		document.addTitle("时光轴");
		document.addSubject("主题");
		document.addKeywords("关键字");
		document.addAuthor("创建者" + "---" + "Aster");
		document.setPageSize(PageSize.A4);
		try {
			// pdfPath is joined to filename with no separator added, so it must end with one;
			// mkdir creates only the last directory level.
			File f = new File(pdfPath);
			if (!f.exists()) {
				f.mkdir();
			}
			File fi=new File(pdfPath + filename +".pdf");
			PdfWriter writer = PdfWriter.getInstance(document,
					new FileOutputStream(fi));
			
			// Keeps images in the order they were added instead of letting iText move an image
			// that does not fit behind later text.
			writer.setStrictImageSequence(true);
			document.open();         //打开Document文档
			/**
			 * 设置字体
			 */
			 // 设置字体（中文）
			BaseFont bfChinese = BaseFont.createFont("STSong-Light",
					"UniGB-UCS2-H", false);
			Font headFont = new Font(bfChinese, 18f, Font.NORMAL);
			Font headFont1 = new Font(bfChinese, 22f, Font.NORMAL);
			Font headFont2 = new Font(bfChinese, 22f, Font.BOLD);
			PdfPCell cell = new PdfPCell(new Paragraph("1testPdf 中文字体",
					headFont));
			Paragraph parname = new Paragraph("\n\n姓名："+map.get("name") +"\n",headFont1);
			Paragraph parsex = new Paragraph("性别：" + map.get("sex") + "\n", headFont1);
			Paragraph parbirthday = new Paragraph("生日：" + map.get("birthday"), headFont1);
			ByteArrayOutputStream boas = new ByteArrayOutputStream();
			Bitmap bitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.baby_pdfbg);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, boas);
			Image bgjpg = Image.getInstance(boas.toByteArray());
			// Absolute position (0,0) is the bottom-left corner of the current page, the cover.
			bgjpg.setAbsolutePosition(0, 0);
			document.add(bgjpg);
			
			Paragraph paragraph=new Paragraph("\n\n\n");
			document.add(paragraph);
			if (!map.get("path").equals("")) { // a baby saved without a head photo has none on the cover
				try {
					Image headjpg = Image.getInstance(new URL("http://203.0.113.10:8001/Family/Upload/" + URLEncoder.encode(map.get("path"))));
					headjpg.setAlignment(Image.ALIGN_CENTER);
					// Only shrinks. A 400x300 image becomes 200x150, and a 150x150 image keeps its size.
					if (headjpg.getWidth() > 200 || headjpg.getHeight() > 200) {
				           headjpg.scaleToFit(200, 200);
					}
					document.add(headjpg);
				} catch (FileNotFoundException e) { // the server has no such file: the cover goes on without it
					e.printStackTrace();
				}
			}
			parname.setAlignment(Image.ALIGN_CENTER);
			parsex.setAlignment(Image.ALIGN_CENTER);
			parbirthday.setAlignment(Image.ALIGN_CENTER);
			document.add(parname);
			document.add(parsex);
			document.add(parbirthday);
			document.newPage();
			// An image the server has no file for is left out; any other failure, such as an
			// unreachable server, ends the book unfinished and returns false.
			try{
				// The list comes newest first: the book is written oldest first, the list left as it is.
				for (int i = list.size() - 1; i >= 0; i--) {
					ByteArrayOutputStream boas2 =new ByteArrayOutputStream();
					Bitmap linebmp=BitmapFactory.decodeResource(c.getResources(), R.drawable.line);
					linebmp.compress(Bitmap.CompressFormat.PNG, 100, boas2);
					Image line = Image.getInstance(boas2.toByteArray());
					document.add(line);
					News ns = list.get(i);
					String times=ns.getTimes();
					Paragraph par=new Paragraph(times,headFont);
					par.setAlignment(Image.RIGHT);
					Paragraph par2 = new Paragraph("　　"+ns.getContents() ,headFont1);
					document.add(par);
					document.add(par2);	
					if(!ns.getPaths().equals("")){
						String str=ns.getPaths();
						Log.i("Asters", "str==========" + str);
						String SEP = "_SEPARATOR_";
						// paths holds image names joined by "_SEPARATOR_". split takes a regex,
						// but this text has no special characters.
						String[] strs = str.split(SEP);
						for (int j = 0; j < strs.length; j++) {
							Log.i("Asters", "str====i======" + strs[j]);
							Image jpg;
							try {
								jpg = Image.getInstance(new URL("http://203.0.113.10:8001/Family/Upload/"
								+ URLEncoder.encode(strs[j])));
							} catch (FileNotFoundException e) { // never uploaded: the entry goes on without it
								e.printStackTrace();
								continue;
							}
							jpg.setAlignment(Image.ALIGN_CENTER);
							jpg.scalePercent(50f);
								// Half size, then shrunk to fit 200x200 when still wider than 200.
								// For example, 300 wide ends at 150, and 600 wide fits in 200x200.
								if (jpg.getScaledWidth() > 200) {
									jpg.scaleToFit(200, 200);
								}
						document.add(jpg);
				}
			}
			}
			}catch(Exception e){
				e.printStackTrace();
				document.close();
				return false;
			}
		} catch (FileNotFoundException e) {
			// The PDF file could not be created: nothing was written.
			e.printStackTrace();
			System.out.println("文件没有找到!");
			Log.i("Asters","文件没有找到!");
			return false;
		} catch (DocumentException de) {
			System.err.println("Document异常:" + de.getMessage());
			Log.i("Asters", "Document异常:" + de.getMessage());
			document.close();
			return false;
		} catch (IOException ioe) {
			System.err.println("IO流异常:" + ioe.getMessage());
			Log.i("Asters","IO流异常:" + ioe.getMessage());
			document.close();
			return false;
		}
		// Reached only on success. Closing writes out the finished PDF.
		document.close();
		return true;
	}

}
