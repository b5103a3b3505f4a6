<?xml version="1.0" encoding="UTF-8"?>
<!-- A listing page: the total, the page number and the page's titles. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <listing>
      <totalResults><xsl:value-of select="//p[@class='paging']/span[@class='total']"/></totalResults>
      <pageNumber><xsl:value-of select="//p[@class='paging']/span[@class='page']"/></pageNumber>
      <xsl:for-each select="//ul[@class='titles']/li">
        <movieItem>
          <id><xsl:value-of select="substring-after(a[@class='title']/@href, 'movieDetails/')"/></id>
          <title><xsl:value-of select="normalize-space(a[@class='title'])"/></title>
          <releaseYear><xsl:value-of select="span[@class='year']"/></releaseYear>
          <mpaa><xsl:value-of select="span[@class='mpaa']"/></mpaa>
          <genres><xsl:value-of select="span[@class='genres']"/></genres>
          <rating><xsl:value-of select="round(span[@class='stars'])"/></rating>
        </movieItem>
      </xsl:for-each>
    </listing>
  </xsl:template>
</xsl:stylesheet>
