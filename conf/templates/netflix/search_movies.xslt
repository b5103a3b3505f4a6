<?xml version="1.0" encoding="UTF-8"?>
<!-- The search page's title matches from the requested row, with the number of matches. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:h="http://www.w3.org/1999/xhtml">
<!-- http://www.netflix.com/Movie/Some_Title/70010001?trkid=2 gives 70010001 -->
  <xsl:template name="movieId">
    <xsl:param name="link" select=".//h:a/@href"/>
    <xsl:value-of select="substring-before(concat(substring-after(substring-after($link, '/Movie/'), '/'), '?'), '?')"/>
  </xsl:template>
  <xsl:template name="title">
    <id><xsl:call-template name="movieId"/></id>
    <title><xsl:value-of select="normalize-space(.//h:a)"/></title>
    <xsl:for-each select=".//h:img[@class='star']">
      <rating><xsl:value-of select="substring-before(substring-after(@src, 'stars_'), '.gif')"/></rating>
    </xsl:for-each>
    <xsl:for-each select="h:td[@class='year']">
      <releaseYear><xsl:value-of select="translate(., '()', '')"/></releaseYear>
    </xsl:for-each>
    <xsl:for-each select="h:td[@class='mpaa']">
      <mpaa><xsl:value-of select="normalize-space(.)"/></mpaa>
    </xsl:for-each>
  </xsl:template>
  <xsl:template match="/">
    <results>
      <totalResults><xsl:value-of select="//h:span[@id='total']"/></totalResults>
      <xsl:for-each select="//h:div[@id='results']//h:tr">
        <movieItem><xsl:call-template name="title"/></movieItem>
      </xsl:for-each>
    </results>
  </xsl:template>
</xsl:stylesheet>
